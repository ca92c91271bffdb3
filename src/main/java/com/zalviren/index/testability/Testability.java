package com.zalviren.index.testability;

import java.util.Objects;

/**
 * A Data class which represents the testability information for a method.
 */
public final class Testability {
    public final Code code;
    public final String message;
    public final String description;
    public final String hint;

    /**
     * The string codes are what toString returns, so they must stay unique and stable.
     */
    public enum Code {
        SHOULD_BE_TESTED("T000"),
        TRIVIAL_GETTER("T001"),
        TRIVIAL_SETTER("T002"),
        NOT_CALLABLE("T003"),
        ANONYMOUS_CLASS("T004"),
        TRIVIAL_CONSTRUCTOR("T005"),
        MAIN_METHOD("T006"),
        FRAMEWORK_HELPER("T007");

        private final String code;

        Code(String code) {
            this.code = Objects.requireNonNull(code);
        }

        @Override
        public final String toString() {
            return code;
        }
    }

    public enum Category {
        /**
         * Methods not callable at all are not testable.
         */
        NOT_CALLABLE("This method is not callable."),

        /**
         * Methods which have testability constraints such that they cannot be
         * tested in a unit test setting are not testable.
         */
        NOT_TESTABLE("This method is not testable."),
        /**
         * Methods which are callable and testable but not valuable to test are
         * considered not valuable to test as well.
         */
        NOT_VALUABLE_TO_TEST("This method is not valuable to test."),
        /**
         * Callable, testable and valuable methods are considered to be testable.
         */
        SHOULD_BE_TESTED("This method should be tested.");

        private String message;

        Category(String message) {
            this.message = message;
        }

        public final String getMessage() {
            return message;
        }
    }


    /**
     * categoryOf rejects a null code with NullPointerException and a code without a category with
     * IllegalArgumentException.
     */
    Testability(Code code, String message, String description, String hint) {
        categoryOf(code);
        this.code = code;
        this.message = message;
        this.description = description;
        this.hint = hint;
    }

    /**
     * Every Code must have a case here. The throw below is reached only for a code added without
     * one.
     */
    public static Category categoryOf(Code code) {
        switch (code) {
            case SHOULD_BE_TESTED:
                return Category.SHOULD_BE_TESTED;
            case TRIVIAL_GETTER:
            case TRIVIAL_SETTER:
            case TRIVIAL_CONSTRUCTOR:
                return Category.NOT_VALUABLE_TO_TEST;
            case NOT_CALLABLE:
            case ANONYMOUS_CLASS:
                return Category.NOT_CALLABLE;
            case MAIN_METHOD:
            case FRAMEWORK_HELPER:
                return Category.NOT_TESTABLE;
        }
        throw new IllegalArgumentException("unrecognized testability code " + code);
    }

    /**
     * The message is the SHOULD_BE_TESTED category text.
     */
    public static Testability shouldBeTested() {
        return new Testability(Code.SHOULD_BE_TESTED,
                categoryOf(Code.SHOULD_BE_TESTED).getMessage(), "", "");
    }

    public static Testability trivialGetter() {
        return new Testability(Code.TRIVIAL_GETTER, "Trivial getters are not " +
                "considered valuable to test.", "", "");
    }

    public static Testability trivialConstructor() {
        return new Testability(Code.TRIVIAL_CONSTRUCTOR, "Trivial constructors" +
                " are not considered valuable to test.", "", "");
    }
}
