/*
 * Attaches string validators, read from the StringValidation XML attributes, to form views. The
 * validators read the view's text through a StringValueAccessor on the main thread and are
 * combined into one ParallelAndValidator stored with ViewValidator. setupLayoutInflater installs a
 * factory that, during inflation, builds a FormFieldHelper for each view whose class has a String
 * accessor registered in ValueAccessors. The helper instance keeps only the view, for setting a
 * validation listener later.
 */
package de.brilaro.forms.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.core.view.LayoutInflaterCompat;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.forms.R;
import de.brilaro.forms.ValueAccessors;
import de.brilaro.forms.validation.Validator;
import de.brilaro.forms.validation.Validators.ParallelAndValidator;
import de.brilaro.forms.validation.Validators.StringValidators.StringLengthValidator;
import de.brilaro.forms.validation.Validators.StringValidators.StringRegexpValidator;
import de.brilaro.forms.validation.ViewValidator;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;

import std.annotations.InMain;

public class FormFieldHelper {
    /**
     * The view whose validators and validation listener this helper manages.
     */
    View mParent;

    /** Combines the given validators into a single ParallelAndValidator and attaches it to the view. */
    protected static void setupValidators(View parent, Validator... validators) {
        if (validators == null || validators.length == 0) {
            return;
        }

        Validator validator = new ParallelAndValidator(validators);
        ViewValidator.setValidator(parent, validator);
    }

    /**
     * Stores the view first so setOnValidationListener can reach it even when no validators are
     * given.
     */
    public FormFieldHelper(View parent, Validator... validators) {
        mParent = parent;
        setupValidators(parent, validators);
    }

    public FormFieldHelper(Context context, View parent, AttributeSet attrs, StringValueAccessor stringValueAccessor) {
        this(parent, parseXMLValidators_StringField(context, attrs, stringValueAccessor));
    }

    /**
     * Looks up a String accessor for the view's runtime class. With none registered, no validators
     * are attached, but mParent is still set.
     */
    public FormFieldHelper(Context context, View parent, AttributeSet attrs) {
        mParent = parent;
        // something the view has
        Class<? extends View> clazz = parent.getClass();
        // and how to access this from outside
        ValueAccessors.Accessor<String, View> valueAccessor = (ValueAccessors.Accessor<String, View>) ValueAccessors.get(clazz, String.class);
        if (valueAccessor != null) {
            // create also validators to trigger
            Validator[] validators = parseXMLValidators_StringField(context, attrs, () -> valueAccessor.get(parent));
            setupValidators(parent, validators);
        }
    }

    protected static String getStringValue(StringValueAccessor stringValueAccessor) throws InterruptedException {
        final String[] ret = new String[1];
        synchronized (ret) {
            main.ran(() -> ret[0] = stringValueAccessor.get());
        }
        return ret[0];
    }

    /**
     * Each rule found in the attributes becomes its own validator, so the result can be empty. An
     * empty array makes setupValidators return without attaching anything.
     */
    public static Validator[] parseXMLValidators_StringField(Context context, AttributeSet attrs, StringValueAccessor stringValueAccessor) {
        ArrayList<Validator> validators = new ArrayList<>();

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StringValidation, 0, 0);
        // -1 means the attribute is absent; 0 is a real bound, so a minimum length of 0 still adds
        // a validator.
        int validateMinLength = a.getInt(R.styleable.StringValidation_validateMinLength, -1);
        int validateMaxLength = a.getInt(R.styleable.StringValidation_validateMaxLength, -1);

        String minLengthHint = a.getString(R.styleable.StringValidation_validateMinLengthHint);
        String maxLengthHint = a.getString(R.styleable.StringValidation_validateMaxLengthHint);

        final String pat = a.getString(R.styleable.StringValidation_validatePattern);
        final String patHint = a.getString(R.styleable.StringValidation_validatePatternHint);

        final String lengthHint = a.getString(R.styleable.StringValidation_validateLengthHint);
        // A shared lengthHint replaces both separate hints, even when only one of them was set.
        if (lengthHint != null) {
            minLengthHint = maxLengthHint = lengthHint;
        }

        if (validateMinLength >= 0) {
            // Only the minimum is checked here; -1 marks the maximum as unused. For example,
            // validateMinLength 3 with validateMaxLength 10 gives two validators, (3, -1) and (-1,
            // 10), each with its own hint.
            StringLengthValidator minValidator = new StringLengthValidator(validateMinLength, -1, minLengthHint) {
                @Override
                public String getValue() throws InterruptedException {
                    return getStringValue(stringValueAccessor);
                }
            };

            validators.add(minValidator);
        }

        if (validateMaxLength >= 0) {
            StringLengthValidator maxValidator = new StringLengthValidator(-1, validateMaxLength, maxLengthHint) {
                @Override
                public String getValue() throws InterruptedException {
                    return getStringValue(stringValueAccessor);
                }
            };

            validators.add(maxValidator);
        }

        // Without validatePattern no regex validator is added, and patHint is ignored.
        if (pat != null) {
            StringRegexpValidator regexpValidator = new StringRegexpValidator() {
                @Override
                public String getRegexp() {
                    return pat;
                }

                @Override
                public String getCorrectionHintMessage() {
                    return patHint;
                }

                @Override
                public String getValue() throws InterruptedException {
                    final String[] ret = new String[1];
                    synchronized (ret) {
                        // Reads the value on the main thread; main.ran returns after the read
                        // has run.
                        main.ran(() -> ret[0] = stringValueAccessor.get());
                    }
                    return ret[0];
                }
            };
            validators.add(regexpValidator);
        }
        return validators.toArray(new Validator[validators.size()]);
    }

    public void setOnValidationListener(ViewValidator.ValidationListener validationListener) {
        ViewValidator.setValidationListener(mParent, validationListener);
    }

    /**
     * Must run before views are inflated with this context, because the factory only affects later
     * inflation. The previous Factory2 is captured first so the new factory can delegate to it.
     */
    public static void setupLayoutInflater(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        LayoutInflater.Factory2 f2 = inflater.getFactory2();

        LayoutInflater.Factory2 factory2 = new LayoutInflater.Factory2() {
            // Tries the tag name as given, then under androidx.appcompat.widget, then under
            // android.widget. For "TextView" the order is "TextView",
            // "androidx.appcompat.widget.TextView", "android.widget.TextView". It returns null
            // when all three fail.
            Class<? extends View> getViewClass(String className) {
                Class<? extends View> clazz = null;

                try {
                    clazz = (Class<? extends View>) Class.forName(className);
                } catch (ClassNotFoundException e1) {
                    try {
                        clazz = (Class<? extends View>) Class.forName(
                                String.format("androidx.appcompat.widget.%s",
                                        className));
                    } catch (ClassNotFoundException e3) {
                        try {
                            clazz = (Class<? extends View>) Class.forName(
                                    String.format("android.widget.%s",
                                            className));
                        } catch (ClassNotFoundException ignore2) {
                        }
                    }
                }
                return clazz;
            }

            // Only the two-argument (Context, AttributeSet) constructor is used. If it is missing,
            // null is returned so the inflater creates the view itself. If the constructor throws,
            // a RuntimeException is raised.
            View createView(Class<? extends View> clazz, Context context, AttributeSet attrs) {
                if (clazz == null)
                    return null;

                Constructor<? extends View> f = null;
                try {
                    f = clazz.getDeclaredConstructor(
                            new Class[]{Context.class, AttributeSet.class});
                } catch (NoSuchMethodException ignore) {
                    return null;
                }

                try {
                    return f.newInstance(context, attrs);
                } catch (Exception ignore) {
                    throw new RuntimeException(ignore);
                }
            }

            // The parent view is not used; both factory entry points share one path.
            @Override
            public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
                return onCreateView(name, context, attrs);
            }

            @Override
            public View onCreateView(String name, Context context, AttributeSet attrs) {
                Class<? extends View> clazz = getViewClass(name);
                // Null hands the tag back to the inflater's normal creation.
                if (clazz == null)
                    return null;
                View view;

                // Creation is delegated to the existing factory when there is one; a view it leaves
                // to the inflater (null) is created here. The class lookup above still decides
                // whether a view is handled at all.
                view = f2 != null ? f2.onCreateView(name, context, attrs) : null;
                if (view == null) {
                    view = createView(clazz, context, attrs);
                }

                // and how to access this from outside
                ValueAccessors.Accessor<String, View> valueAccessor = (ValueAccessors.Accessor<String, View>) ValueAccessors.get(clazz, String.class);
                // The helper object is not kept; its validators stay attached to the view through
                // ViewValidator.
                if (valueAccessor != null) {
                    new FormFieldHelper(context, view, attrs);
                }

                return view;
            }
        };
        // The inflater takes one factory only; with one set already its flag is cleared, so this
        // factory is merged in front of the one before instead of being refused.
        if (inflater.getFactory() != null) {
            try {
                Field factorySet = LayoutInflater.class.getDeclaredField("mFactorySet");
                factorySet.setAccessible(true);
                factorySet.setBoolean(inflater, false);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
        LayoutInflaterCompat.setFactory2(inflater, factory2);
    }

    /**
     * Supplies a view's current text to validators. Implementations are only invoked through
     * main.ran, on the main thread.
     */
    public interface StringValueAccessor {
        @InMain
        String get();
    }

}
