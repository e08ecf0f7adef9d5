/*
 * Immutable holder of source text and a language tag; ActivityInputBinding reads only the code,
 * through getCode.
 */
package com.solnelin.pythonprogrammingcompiler;

public class CodeModel {
    private final String code;
    private final String lang;

    public CodeModel(String code, String lang) {
        this.code = code;
        this.lang = lang;
    }

    public String getCode() {
        return code;
    }
}
