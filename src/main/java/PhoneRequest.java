/* Hands a phone number from a page to the phone: a call, or a new text message (MenuList mode 30). */
final class PhoneRequest {
    static void open(String number, boolean message) {
        try {
            THJava.instance.platformRequest(new StringBuffer().append(message ? "sms:" : "tel:").append(number).toString());
        } catch (Exception e) {
        }
    }
}
