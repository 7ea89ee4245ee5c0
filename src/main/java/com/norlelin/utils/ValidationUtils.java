package com.norlelin.utils;

import java.util.regex.Pattern;

/**
 * Format checks for the account forms. Emptiness is checked by the callers first; each method
 * answers only "is this well formed". Null is never valid.
 */
public class ValidationUtils {

    /** 7 to 15 digits, nothing else (the national number; the country code is picked separately). */
    private static final Pattern MOBILE = Pattern.compile("^[0-9]{7,15}$");

    /** 6 to 32 characters without spaces. */
    private static final Pattern PASSWORD = Pattern.compile("^\\S{6,32}$");

    private static final Pattern EMAIL =
            Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    /** Letters (any script), spaces, dots, apostrophes and hyphens; 2 to 50 characters, starting with a letter. */
    private static final Pattern NAME = Pattern.compile("^\\p{L}[\\p{L} .'-]{1,49}$");

    public boolean checkMobnoValidation(String mobileNumber) {
        return mobileNumber != null && MOBILE.matcher(mobileNumber.trim()).matches();
    }

    public boolean checkPasswordValidation(String password) {
        return password != null && PASSWORD.matcher(password).matches();
    }

    public boolean checkEmailValidation(String email) {
        return email != null && EMAIL.matcher(email.trim()).matches();
    }

    public boolean checkNameValidation(String name) {
        return name != null && NAME.matcher(name.trim()).matches();
    }
}
