/*
 * Stand-in for the Parse SDK's ParseException, the checked error of save() and find().
 */
package com.parse;

public class ParseException extends Exception {
}
