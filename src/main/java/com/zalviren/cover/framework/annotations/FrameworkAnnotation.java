package com.zalviren.cover.framework.annotations;

/**
 * Framework annotations that mark methods the framework calls itself.
 */
public enum FrameworkAnnotation {
    /** Spring's data binder initialisation callback. */
    HELPER("org.springframework.web.bind.annotation.InitBinder");

    private final String className;

    FrameworkAnnotation(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }
}
