package au.com.belvifen.validationslib;

import android.widget.RadioButton;
import android.widget.RadioGroup;

import au.com.belvifen.validationslib.exception.VLException;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Validations {

    public static String USERNAME_RULE = "Username must contain only capital, simple " +
            "letters and underscore(_).";

    public static String PASSWORD_RULE = "Password must contain at least one capital, " +
            "simple letter and a digit.";

    private static final String ERR_INVALID_PHONE_NUMBER = "Phone number appears to be invalid";

    /**
     * Average length of a Gregorian year (365.2425 days) in milliseconds.
     */
    private static final long YEAR_IN_MILLIS = 31556952000L;

    /**
     * Accepts one ASCII letter or digit only. Underscore, accented letters and other symbols fail.
     */
    public static boolean isAValidHashTagChar(char character) {
        Pattern ps;
        Matcher ms;

        String charToString = Character.toString(character);

        ps = Pattern.compile("^[a-zA-Z0-9]+$");
        ms = ps.matcher(charToString);

        return ms.matches();
    }

    /**
     * Same rule as isAValidHashTagChar.
     */
    public static boolean isAValidUserTagChar(char character) {
        Pattern ps;
        Matcher ms;

        String charToString = Character.toString(character);

        ps = Pattern.compile("^[a-zA-Z0-9]+$");
        ms = ps.matcher(charToString);

        return ms.matches();
    }

    /**
     * Checks if the string is ONLY numbers, no letters, no spaces
     * @return true if required string not empty and contains only numbers, false otherwise
     */
    public static boolean isNumbersOnly(String input, boolean required) {
        // In both branches an empty string fails, because the pattern needs at least one digit.
        if (required) {
            return !input.isEmpty() && validateNumbersOnly(input);
        } else {
            return validateNumbersOnly(input);
        }
    }

    /**
     * Checks the radio group and determines whether one of the radio boxes has been checked.
     * @param radioGroup a reference to the radio group containing all radio buttons.
     * @return true if a radio box has been checked, false otherwise.
     */
    public static boolean isRadioChecked(RadioGroup radioGroup) {
        boolean isChecked = false;

        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            // Assumes every child is a RadioButton. Any other view type throws ClassCastException.
            RadioButton rb = (RadioButton) radioGroup.getChildAt(i);

            if (rb.isChecked()) {
                isChecked = true;
                break;
            }
        }

        return isChecked;
    }

    /**
     * Determines whether date of birth is valid.
     * @param dob The date to check.
     * @param required Whether DoB is required.
     * @return true if date is valid, false otherwise.
     */
    public static boolean isValidDateOfBirth(Calendar dob, boolean required, int minAge) {
        // minAge is in years and is measured with the average Gregorian year.
        if (required) {
            return dob != null && validateDate(dob, minAge);
        } else {
            return dob == null || validateDate(dob, minAge);
        }
    }

    /**
     * Validates email address.
     * @param email The email address to check.
     * @param required Whether email is required.
     * @return true if the email address is valid, false otherwise.
     */
    public static boolean isValidEmailAddress(String email, boolean required) {
        if (required) {
            return !email.isEmpty() && validateEmail(email);
        } else {
            return validateEmail(email);
        }
    }

    /**
     * Validates a URL.
     * @return true if the url is valid, false otherwise
     * @throws VLException if the url is null or empty
     */
    public static boolean isValidURL(String url) throws VLException {
        if (url == null || url.isEmpty()) {
            throw new VLException("url cannot be null or empty");
        }

        return validateURL(url);
    }

    public static boolean isValidGender(String gender, boolean required) {
        if (required) {
            return !gender.isEmpty() && validateGender(gender);
        } else {
            return validateGender(gender);
        }
    }

    /**
     * Validates a person's name.
     * @param name A name to check, can be first, middle or last name.
     * @param required Whether the name is required to be present or not, spaces are allowed.
     * @return true iff a name is provided and it comprises of only alphabet characters and spaces.
     */
    public static boolean isValidName(String name, boolean required) {
        if (required) {
            return !name.isEmpty() && validateName(name);
        } else {
            return validateName(name);
        }
    }

    /**
     * Checks if a password is valid. It must be 8 to 16 characters long and contain at least
     * one digit, one lowercase and one uppercase letter.
     * @param password Password to validate.
     * @param required Whether the password is required.
     * @return True if the password is valid, false otherwise.
     */
    public static boolean isValidPassword(String password, boolean required) {
        // The lookaheads each require a digit, a lowercase and an uppercase letter. With
        // matches(), .{8,16} limits the whole length to 8–16. "Abcdefg1" passes; "abcdefg1" fails.
        Pattern pattern = Pattern.compile("((?=.*\\d)(?=.*[a-z])(?=.*[A-Z]).{8,16})");
        return isValidPassword(password, required, pattern);
    }

    /**
     * Checks if a password is valid with a REGEX pattern
     * @param password Password to validate.
     * @param required Whether the password is required.
     * @param pattern regex pattern to valid the password
     * @return True if the password is valid, false otherwise.
     */
    public static boolean isValidPassword(String password, boolean required, Pattern pattern) {
        if (required) {
            // Only the required branch checks anything. With required=false this returns true for
            // any input.
            if (password == null ||  password.equals("")) {
                return false;
            }
            Matcher ms;

            ms = pattern.matcher(password);

            if (!ms.matches()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Validates a user's username.
     * @param username A username to check; it must start with a letter and may contain letters,
     *                 digits and underscores.
     * @return true iff the username matches these rules.
     */
    public static boolean isValidUsername(String username, boolean required) {
        if (required) {
            return !username.isEmpty() && validateUsername(username);
        } else {
            return validateUsername(username);
        }
    }

    /* ***********************
       PRIVATE/PROTECTED methods
       *********************** */

    private static boolean validateDate(Calendar date, int minAge) {
        // DoB in future is not allowed
        Calendar today = Calendar.getInstance();

        // A date equal to now or later is rejected.
        if (!date.before(today)) {
            return false;
        } else {
            long diff = today.getTimeInMillis() - date.getTimeInMillis();

            // Strictly greater. Example: minAge 18 needs more than 18 × 31,556,952,000 =
            // 568,025,136,000 ms, about 6574.365 days.
            return diff > (YEAR_IN_MILLIS * minAge);
        }
    }

    private static boolean validateEmail(String email) {
        Pattern ps;
        Matcher ms;

        ps = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@" +
                "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
                "(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

        ms = ps.matcher(email);

        return ms.matches();
    }

    private static boolean validateURL(String url) {
        Pattern ps;
        Matcher ms;

        // The whole string must match. An "@" prefix, href forms and a scheme are all optional,
        // but the host needs at least one dot segment. "example.com/path?x=1" passes.
        ps = Pattern.compile("(@)?(href=')?(HREF=')?(HREF=\")?(href=\")?(http://|https://)?[a-zA-Z_0-9\\-]+(\\.\\w[a-zA-Z_0-9\\-]+)+(/[#&\\n\\-=?\\+\\%/\\.\\w]+)?");
        ms = ps.matcher(url);

        return ms.matches();
    }

    private static boolean validateGender(String gender) {
        // Exact lowercase values only; "Male" fails.
        return (gender.equals("male") || gender.equals("female"));
    }

    private static boolean validateName(String name) {
        Pattern ps;
        Matcher ms;

        // ASCII letters and spaces only, so "José" and "O'Neil" fail.
        ps = Pattern.compile("^[a-zA-Z ]+$");
        ms = ps.matcher(name);

        return ms.matches();
    }

    private static boolean validateNumbersOnly(String input){
        // Pattern.matches needs the whole input to match, so "12a" fails.
        return Pattern.matches("^[0-9]+", input);
    }

    private static boolean validateUsername(String username) {
        Pattern ps;
        Matcher ms;

        // Must start with a letter and be at least two characters long. "a" fails; "a1" and "a_"
        // pass.
        ps = Pattern.compile("([A-Za-z][A-Za-z0-9_]+)[_0-9]*");
        ms = ps.matcher(username);

        return ms.matches();
    }

    /**
     * Checks if a phone number is valid for a certain region.
     * @param phoneNumber The phone number to be tested.
     * @param regionCode The region code to validate against.
     *                   The value can be null meaning unspecified.
     *
     * @return An instance of {@link ValidationResult} is returned.
     */
    public static ValidationResult isValidPhoneNumber(String phoneNumber, String regionCode) {
        ValidationResult vr = new ValidationResult();
        PhoneNumberUtil pu = PhoneNumberUtil.getInstance();

        try {
            Phonenumber.PhoneNumber pn = null;

            // With no region, the number is only parsed and not checked for validity. A number
            // without a leading "+" cannot be parsed without a region and ends in the catch.
            if (regionCode == null) {
                pu.parse(phoneNumber, null);
                vr.setValid(true);
            } else {
                pn = pu.parse(phoneNumber, regionCode);

                if (pu.isValidNumber(pn)) {
                    // A valid number belonging to a different region gets the same error message.
                    if (pu.isValidNumberForRegion(pn, regionCode)) {
                        vr.setValid(true);
                    } else {
                        vr.setValid(false);
                        vr.setError(ERR_INVALID_PHONE_NUMBER);
                    }
                } else {
                    vr.setValid(false);
                    vr.setError(ERR_INVALID_PHONE_NUMBER);
                }
            }
        } catch (NumberParseException e) {
            e.printStackTrace();
            vr.setValid(false);
            // The error holds the library's parse message rather than ERR_INVALID_PHONE_NUMBER.
            vr.setError(e.getMessage());
        }

        return vr;
    }

    /**
     * Result of a validation: whether the value is valid and, if not, an error message.
     */
    public static class ValidationResult {
        /**
         * Until the setters are called, valid is false and error is null.
         */
        private boolean valid;
        private String error;

        public boolean isValid() {
            return valid;
        }

        public void setValid(boolean valid) {
            this.valid = valid;
        }

        public String getError() {
            return error;
        }

        public void setError(String error) {
            this.error = error;
        }
    }

    public static class Helper {

        /**
         * Converts a national or international phone number into the international E.164 format.
         * @throws NumberParseException if the phone number cannot be parsed
         */
        public static String formatPhoneNumber(String phoneNumber, String countryCode) throws NumberParseException, VLException {
            // Empty input gives VLException. Null input fails on isEmpty() with
            // NullPointerException.
            if (phoneNumber.isEmpty() || countryCode.isEmpty()) {
                throw new VLException(("phoneNumber or countryCode is null or empty"));
            }

            // A number with a leading "+" keeps its own country code; countryCode only applies to
            // a national number.
            final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            final Phonenumber.PhoneNumber pn = phoneUtil.parse(phoneNumber, countryCode);
            // E.164 output is "+", the country code and the national number with no spaces or
            // punctuation.
            final String formattedPhoneNumber = phoneUtil.format(pn, PhoneNumberUtil.PhoneNumberFormat.E164);
            return formattedPhoneNumber;
        }
    }
}
