/*
 * The login typed into a page: the user name (key) and password (value) fields' texts, the id of
 * their form and how many of the two have been filled; THJava saves them for the page's form when
 * both are set.
 */
final class TypedLogin {
    String key;
    String value;
    int count;
    int form;
}
