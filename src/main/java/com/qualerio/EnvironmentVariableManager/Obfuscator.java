package com.qualerio.EnvironmentVariableManager;

class Obfuscator {

    // The hidden values are not decoded here: each value is handed on as given.
    public String deobfuscateValue(String value)
    {
        return value;
    }
}
