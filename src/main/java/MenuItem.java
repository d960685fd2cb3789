/*
 * One entry of a popup Menu: its label, the command it fires (or the submenu it opens), the key
 * that picks it directly, and the account (favorite, recent page, search provider) it stands for.
 */
final class MenuItem {
    int command;
    String label;
    char key;
    Menu submenu;
    Account account;

    MenuItem(int command, String label, char key, Menu submenu) {
        this.command = command;
        this.label = label;
        this.key = key;
        this.submenu = submenu;
    }
}
