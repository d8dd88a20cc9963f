package com.facebook.android.extra;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * This annotation allows you to associate an object property with a particular property name
 * or JSON key. Can be used with GraphObject extensions to declare an "overloaded property".
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface PropertyName {
    /**
     * Gets the name of the property as written out to the JSON.
     * @return the property name
     */
    String value();
}
