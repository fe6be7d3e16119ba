/*
 * Unchecked exception with no message or fields of its own.
 */
package com.larvalabs.slidescreen.exception;

public class NotRunInHandlerException extends RuntimeException {
}
