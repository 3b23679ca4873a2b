/*
 * Declares the single callback that CategoriesActivity implements and passes to Waiter.
 */
package com.caldavex.categowiz;

public interface DoSomething {
    public Object doSomething(Object... params);
}
