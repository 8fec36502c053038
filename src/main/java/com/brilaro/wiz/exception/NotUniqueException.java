/*
 * IOException subtype that carries no message, only the implicit constructor.
 */
package com.brilaro.wiz.exception;

import java.io.IOException;

public class NotUniqueException extends IOException {


}
