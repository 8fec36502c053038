/*
 * An immutable pairing of a bus method's invocation annotation with its kind. It lets callers
 * switch on the kind and read settings such as the timeout from the annotation.
 */
package de.brilaro.core.mbus.impl;

import java.lang.annotation.Annotation;

/**
 * The invocation annotation of a bus method and its kind.
 */
class MethodMeta {

    private final Annotation mAnnotation;
    private final MType mType;

    MethodMeta(Annotation annotation, MType type) {
        mAnnotation = annotation;
        mType = type;
    }

    Annotation getAnnotation() {
        return mAnnotation;
    }

    MType getType() {
        return mType;
    }
}
