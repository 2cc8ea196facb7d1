/*
 * Factory for the object that turns reply text into an ApiCall; create() instantiates implClass,
 * DefaultResultProvider, and returns null if that fails.
 */
package com.calrovio.epub.net;

public abstract class ResultProvider {

    private static Class implClass = DefaultResultProvider.class;

    static ResultProvider create() {
        ResultProvider provider = null;
        try {
            provider = (ResultProvider) implClass.newInstance();
        } catch (Exception e) {
        }
        return provider;
    }

    protected abstract ApiCall createResult() throws RequestException, ClassNotFoundException, IllegalAccessException, InstantiationException;

}
