/*
 * Shows a MIDP TextBox for editing text and routes the box's commands back into the rest of the
 * reader. Three constructors build the box for different jobs: editing a form item bound to a
 * TextFieldItem, editing the current input field or page URL, and numbered screens whose text
 * becomes a folder name, a file name, a book name or an outgoing message. Each constructor
 * registers the box with the shared THJava.TBH and THJava.TBHT handlers. run() then puts the box
 * on screen, and commandAction reacts to the soft keys, writing text back and returning to the
 * game canvas. Static fields carry state from one editor to the next, such as the text saved when
 * the help list opens.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * Being a Thread, an editor can show its prepared box from run(), after the constructor has built
 * the box and rebound the shared handlers.
 */
public final class TextEditor extends Thread implements CommandListener
{
    /**
     * Form item being edited by the first constructor. It is null for the other two, and
     * finishEdit and the accept path branch on that.
     */
    private TextFieldItem source;
    private TextBox textBox;
    /**
     * Read by the default constructor. Value 7 takes the text from the current input field or
     * pendingText and keeps out the URL input type and the help command. Value 1 allows the help
     * command without waiting for a response.
     */
    public static byte inputMode;

    /**
     * Set by the default constructor and read by commandAction. When true the box gets the back
     * command, and accepting writes the text into the current input field.
     */
    private static boolean hasPendingEdit = false;
    /**
     * Text saved when the help command opens the account list. The default constructor puts it
     * back while THJava.sonyPhone is still set, then clears it in that same branch.
     */
    public static String pendingText = "";
    /**
     * Account list opened by the help command; the next run() dismisses it before showing a box.
     */
    private static MenuList listMenu = null;

    /**
     * Non-zero only through the third constructor, where it selects which OK and cancel handling
     * applies; okCommand and cancelCommand stay null in the other constructors.
     */
    private int screenType = 0;
    private Command okCommand = null;
    private Command cancelCommand = null;

    /**
     * Sets up the box for a form item, taking its capacity from the item's wrap flag and
     * maxLength.
     */
    public TextEditor(TextFieldItem source)
    {
        this.source = source;
        // This counts the stored encoded value, not the decoded characters.
        int srcLength = source.value.length;
        // Wrapping items get the larger ceiling.
        int maxLimit = source.wrap ? 5120 : 1024;
        int limit = maxLimit;
        if (source.maxLength > 0)
        {
            // A maxLength above the ceiling is clamped on the item itself, so the clamp outlasts
            // this editor.
            if (source.maxLength > maxLimit)
            {
                source.maxLength = maxLimit;
            }

            limit = source.maxLength;
        }
        else if (srcLength > limit)
        {
            // With no maxLength, an over-long value raises the limit to fit it. For example, a
            // non-wrapping value of length 1500 gives 1500, and a wrapping one of length 6000
            // gives 6256 with the extra 256.
            limit = srcLength;
            if (source.wrap)
            {
                limit += 256;
            }
        }

        String initText = Codec.decode(source.value);
        int inputType = 0;
        if (source.inputType == 5)
        {
            // TextField.PASSWORD
            inputType = 65536;
        }

        this.textBox = new TextBox(StringTable.get(62), "", limit, inputType);
        // A TextBox may grant less than was requested, so the real capacity is read back and the
        // initial text cut to it.
        int boxMax = this.textBox.getMaxSize();
        if (srcLength > boxMax)
        {
            initText = initText.substring(0, boxMax);
        }

        this.textBox.setString(initText);
        this.textBox.addCommand(THJava.softKeyLeft);
        this.textBox.addCommand(THJava.softKeyRight);
        this.textBox.addCommand(THJava.menuCommand);
        // Reload is offered only while a search is active and there is status text to append.
        if (THJava.searchActive && THJava.getStatusText().length() > 0)
        {
            this.textBox.addCommand(THJava.reloadCommand);
        }

        this.textBox.setCommandListener(this);
        TextBoxHandler handler = null;

        try
        {
            // Both handlers are shared through THJava. They are created on first use and
            // afterwards rebound to this box with init, so every editor reuses the same pair.
            if (THJava.TBH == null)
            {
                THJava.TBH = new TextBoxHandler(this.textBox, Display.getDisplay(THJava.instance), (Object) this, true);
            }
            else
            {
                THJava.TBH.init(this.textBox, Display.getDisplay(THJava.instance), (Object) this, true);
            }

            if (THJava.TBHT == null)
            {
                // The template handler is given THJava.TBH, so TBH is set up first.
                THJava.TBHT = new TBHandlerTmplt(this.textBox, Display.getDisplay(THJava.instance), THJava.TBH, true);
            }
            else
            {
                THJava.TBHT.init(this.textBox, Display.getDisplay(THJava.instance), THJava.TBH, true);
            }
        }
        catch (Exception e)
        {
            // A failure here is only printed; the listener was already set, so the box still
            // delivers its commands.
            System.out.println(e);
        }
    }

    /**
     * Sets up the box for the current input field or, failing that, the current page URL,
     * depending on global navigation state.
     */
    public TextEditor()
    {
        this.source = null;
        // Reset first because the field is static and would otherwise carry over from an earlier
        // editor.
        hasPendingEdit = false;
        String initText = "";
        // While waiting for a response or in mode 6, the field's text is used. The edit counts as
        // pending only if the field was launching, and the launching flag is used up here.
        if (InputField.current != null && (THJava.waitingForResponse || InputField.current.mode == 6))
        {
            String srcText = InputField.current.getText();
            hasPendingEdit = InputField.current.isLaunching();
            InputField.current.launching = false;
            initText = srcText;
        }
        else if ((THJava.searchActive || THJava.busyFlag) && InputField.current != null)
        {
            // During a search or busy state with a current field, the edit is always pending.
            String srcText = InputField.current.getText();
            hasPendingEdit = true;
            initText = srcText;
        }
        else if (PageLoader.currentPage != null && PageLoader.currentPage.url != null)
        {
            // Otherwise the URL of the current page is offered for editing.
            initText = PageLoader.currentPage.url;
        }

        int inputType = 0;
        if (InputField.current != null && InputField.current.mode == 5)
        {
            // TextField.PASSWORD
            inputType = 65536;
        }

        String title;
        // While a response is awaited and the mode is not 7, input type 4 (TextField.URL) replaces
        // any password setting, and a different title is used.
        if (THJava.waitingForResponse && inputMode != 7)
        {
            inputType = 4;
            title = StringTable.get(59);
        }
        else
        {
            title = StringTable.get(65);
        }

        this.textBox = new TextBox(title, "", 2048, inputType);
        this.textBox.addCommand(THJava.softKeyLeft);
        this.textBox.addCommand(THJava.menuCommand);
        // Mode 7 overrides whatever text was chosen above.
        if (inputMode == 7)
        {
            if (InputField.current != null)
            {
                String srcText = InputField.current.getText();
                initText = srcText;
            }
            else
            {
                initText = pendingText;
            }
        }

        // A pending edit gets the back command. Otherwise the right soft key is added and the text
        // is cut to the box capacity.
        if (hasPendingEdit)
        {
            this.textBox.addCommand(THJava.backCommand);
        }
        else
        {
            int boxMax = this.textBox.getMaxSize();
            if (boxMax < initText.length())
            {
                initText = initText.substring(0, boxMax);
            }

            this.textBox.addCommand(THJava.softKeyRight);
        }

        this.textBox.setString(initText);
        if (THJava.searchActive && THJava.getStatusText().length() > 0)
        {
            this.textBox.addCommand(THJava.reloadCommand);
        }

        // Help is offered only when accounts are configured, editMode is 0 and the mode is not 7,
        // and then only if a response is awaited or inputMode is 1. A fresh Command goes into
        // THJava.helpCommand so that commandAction can compare against it.
        if (PageLoader.config.entries.size() > 0 && Settings.editMode == 0 && inputMode != 7 && (THJava.waitingForResponse || inputMode == 1))
        {
            THJava.helpCommand = new Command(StringTable.get(238), 4, 3);
            this.textBox.addCommand(THJava.helpCommand);
            // sonyPhone is set when the help command opened the account list and is cleared by
            // run(). While it is still set, the text saved at that point is put back.
            if (THJava.sonyPhone)
            {
                this.textBox.setString(pendingText);
            }

            // pendingText is cleared only inside this branch.
            pendingText = "";
        }

        this.textBox.setCommandListener(this);
        TextBoxHandler handler = null;

        try
        {
            if (THJava.TBH == null)
            {
                THJava.TBH = new TextBoxHandler(this.textBox, Display.getDisplay(THJava.instance), (Object) this, true);
            }
            else
            {
                THJava.TBH.init(this.textBox, Display.getDisplay(THJava.instance), (Object) this, true);
            }

            if (THJava.TBHT == null)
            {
                THJava.TBHT = new TBHandlerTmplt(this.textBox, Display.getDisplay(THJava.instance), THJava.TBH, true);
            }
            else
            {
                THJava.TBHT.init(this.textBox, Display.getDisplay(THJava.instance), THJava.TBH, true);
            }
        }
        catch (Exception e)
        {
            System.out.println(e);
        }
    }

    /**
     * Builds a box for a numbered screen. Screens 1 and 8 start from a fixed string and their text
     * becomes a FileTask folderName, screen 2 starts from the page title and gives a file name,
     * screen 3 edits a book name, and screen 11 composes a message.
     */
    TextEditor(int screenType)
    {
        this.screenType = screenType;
        String initText;
        if (screenType == 1 || screenType == 8)
        {
            this.textBox = new TextBox(StringTable.get(0), StringTable.get(3), 2048, 0);
        }
        else if (screenType == 2)
        {
            this.textBox = new TextBox(StringTable.get(62), PageLoader.currentPage.title, 2048, 0);
        }
        else if (screenType == 3)
        {
            // Config.books holds two entries per book with the name at the even index, so selected
            // << 1 finds it; for example, selected 2 reads index 4.
            initText = Config.books.elementAt(FileTask.selected << 1).toString();
            this.textBox = new TextBox(StringTable.get(62), initText, 2048, 0);
        }
        else if (screenType == 11)
        {
            initText = "";
            // stateByte 1 picks the status text; otherwise the page URL is used unless the page
            // type is 2. stateByte is reset afterwards.
            if (THJava.stateByte == 1)
            {
                initText = THJava.getStatusText();
            }
            else if (PageLoader.currentPage != null && PageLoader.currentPage.type != 2)
            {
                initText = PageLoader.currentPage.url;
            }

            this.textBox = new TextBox(StringTable.get(282), initText, 2048, 0);
            THJava.stateByte = 0;
            // Type 4 is Command.OK and type 2 is Command.BACK, and priorities 1 and 2 rank OK
            // first.
            this.okCommand = new Command(StringTable.get(281), 4, 1);
            this.cancelCommand = new Command(StringTable.get(26), 2, 2);
            this.textBox.addCommand(this.okCommand);
            this.textBox.addCommand(this.cancelCommand);
        }

        // Screens 1, 2, 3 and 8 get their own OK and cancel labels, while screen 11 already has
        // its pair.
        if (screenType == 1 || screenType == 2 || screenType == 3 || screenType == 8)
        {
            this.okCommand = new Command(StringTable.get(48), 4, 1);
            this.cancelCommand = new Command(StringTable.get(20), 2, 2);
            this.textBox.addCommand(this.okCommand);
            this.textBox.addCommand(this.cancelCommand);
        }

        // Every screen gets the menu command, which commandAction uses to clear the text.
        this.textBox.addCommand(THJava.menuCommand);
        this.textBox.setCommandListener(this);
        TextBoxHandler handler = null;

        try
        {
            if (THJava.TBH == null)
            {
                THJava.TBH = new TextBoxHandler(this.textBox, Display.getDisplay(THJava.instance), (Object) this, true);
            }
            else
            {
                THJava.TBH.init(this.textBox, Display.getDisplay(THJava.instance), (Object) this, true);
            }

            if (THJava.TBHT == null)
            {
                THJava.TBHT = new TBHandlerTmplt(this.textBox, Display.getDisplay(THJava.instance), THJava.TBH, true);
            }
            else
            {
                THJava.TBHT.init(this.textBox, Display.getDisplay(THJava.instance), THJava.TBH, true);
            }
        }
        catch (Exception e)
        {
            System.out.println(e);
        }
    }

    /**
     * Closes any account list left open by the help command and clears the sonyPhone flag that the
     * default constructor reads, then shows the box. Running out of memory hands over to
     * THJava.ensureMemory.
     */
    public final void run()
    {
        try
        {
            if (listMenu != null)
            {
                ReaderCanvas.menuShown = false;
                listMenu.dismiss();
                listMenu = null;
            }

            THJava.sonyPhone = false;

            ReaderCanvas.setScreen(this.textBox);
        }
        catch (OutOfMemoryError e)
        {
            THJava.ensureMemory(THJava.memoryThreshold, null);
        }
    }

    /**
     * Leaves a free-text edit without writing the box text back, and does nothing for a form-item
     * editor. While busy or waiting, navigation is finished with the field's mode, or -1 when
     * there is no field. Otherwise an active search just finishes the field.
     */
    private void finishEdit()
    {
        if (this.source == null)
        {
            if (!THJava.busyFlag && !THJava.waitingForResponse)
            {
                if (THJava.searchActive && InputField.current != null)
                {
                    InputField.current.finish(false);
                }
            }
            else
            {
                THJava.finishNavigation(InputField.current != null ? InputField.current.mode : -1);
            }

            ReaderCanvas.setScreen(THJava.instance.getGameCanvas());
            // With a search active and the keyboard hidden or editMode 0, command 97 goes to the
            // main instance after the canvas is back on screen.
            if (THJava.searchActive && (!THJava.showKeyboard || Settings.editMode == 0))
            {
                THJava.instance.onCommand(97);
            }

        }
    }

    /**
     * Dispatches on the identity of the command. The help command returns early, and out-of-memory
     * errors from any branch share one recovery.
     */
    @Override public final void commandAction(Command command, Displayable displayable)
    {
        // Cleared on every command, before dispatch.
        THJava.expectingFlag = false;
        try
        {
            // Accept writes the text back, then returns to the canvas even if writing failed,
            // since exceptions are swallowed.
            if (command == THJava.softKeyLeft)
            {
                try
                {
                    String text = this.textBox.getString();
                    if (this.source != null)
                    {

                        // Non-wrapping items hold one line, so newlines become spaces; for
                        // example, "a\nb" is stored as "a b".
                        if (!this.source.wrap)
                        {
                            text = text.replace('\n', ' ');
                        }

                        // The text is stored encoded with Codec, matching the decode in the first
                        // constructor. The frame's update bracket encloses the invalidation before
                        // the item is told the new text.
                        this.source.value = Codec.encode(text);
                        this.source.frame.beginUpdate();
                        this.source.invalidate();
                        this.source.frame.endUpdate();
                        this.source.onTextChanged(text);
                    }
                    else
                    {
                        String value = text;
                        // A pending edit writes into the current field. A null text becomes empty,
                        // and text over 2048 characters is cut to the first 2048.
                        if (hasPendingEdit)
                        {

                            if (value == null)
                            {
                                value = "";
                            }
                            else if (value.length() > 2048)
                            {
                                value = value.substring(0, 2048);
                            }

                            if (InputField.current != null)
                            {
                                InputField.current.setText(value);
                                // During a search the text is also stored as the query before the
                                // field finishes. Outside a search the field finishes only when no
                                // response is awaited and the mode is not 6.
                                if (THJava.searchActive)
                                {
                                    THJava.instance.searchQuery = value;
                                    THJava.searchText = value;
                                    InputField.current.finish(false);
                                }
                                else if (!THJava.waitingForResponse && InputField.current.mode != 6)
                                {
                                    InputField.current.finish(false);
                                }
                            }

                            // Here the command is 96, where finishEdit sends 97 under the same
                            // condition.
                            if (THJava.searchActive && (!THJava.showKeyboard || Settings.editMode == 0))
                            {
                                THJava.instance.onCommand(96);
                            }

                            // A busy state ends navigation here unless the field is in mode 6.
                            if (THJava.busyFlag && InputField.current != null && InputField.current.mode != 6)
                            {
                                THJava.finishNavigation(InputField.current.mode);
                            }
                        }
                        else if ((THJava.busyFlag || THJava.waitingForResponse) && InputField.current != null)
                        {
                            // Without a pending edit, text is written only while busy or awaiting
                            // a response. Awaiting a response commits it, and a busy state
                            // finishes the field.
                            InputField.current.setText(value);
                            if (THJava.waitingForResponse)
                            {
                                InputField.current.commit();
                            }
                            else
                            {
                                InputField.current.finish(false);
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                }

                ReaderCanvas.setScreen(THJava.instance.getGameCanvas());
            }
            else if (command == THJava.reloadCommand)
            {
                // Appends the status text and cuts the result to the box capacity. For example,
                // with a capacity of 2048, 2000 typed characters plus 100 appended keep the first
                // 2048.
                if (THJava.getStatusText().length() > 0)
                {
                    String current = this.textBox.getString();
                    String joined = new StringBuffer().append(current).append(THJava.getStatusText()).toString();
                    this.textBox.setString(joined.length() > this.textBox.getMaxSize() ? joined.substring(0, this.textBox.getMaxSize()) : joined);
                }
            }
            else
            {
                if (command == THJava.helpCommand)
                {
                    // Lists the configured account names. The typed text is saved in pendingText
                    // and the edit finished before the list opens, and sonyPhone marks that the
                    // next default editor should restore the text.
                    int count = PageLoader.config.entries.size();
                    String[] labels = new String[count];
                    for (int i = 0; i < count; ++i)
                    {
                        labels[i] = ((Account)PageLoader.config.entries.elementAt(i)).name;
                    }

                    if (count > 0)
                    {
                        pendingText = this.textBox.getString();
                        this.finishEdit();
                        THJava.sonyPhone = true;
                        listMenu = new MenuList(labels, StringTable.get(255), 0, 31);
                        listMenu.activateItem();
                    }

                    // Returns so that no later branch handles the help command.
                    return;
                }

                if (command == THJava.backCommand)
                {
                    this.finishEdit();
                }
                else if (command == THJava.softKeyRight)
                {
                    // The right soft key leaves the box. Only in editMode 1, while waiting or
                    // busy, is the typed text kept on the field.
                    if ((THJava.waitingForResponse || THJava.busyFlag) && Settings.editMode == 1)
                    {
                        String text = this.textBox.getString();
                        if (text != null && InputField.current != null)
                        {
                            InputField.current.setText(text);
                        }
                    }

                    ReaderCanvas.setScreen(THJava.instance.getGameCanvas());
                    // When idle, the right soft key label is reset: history mode 1 gets label 29
                    // with action 27, a non-negative depth gets label 26 with action 5, and
                    // otherwise the key is emptied if no widget is active.
                    if (!THJava.waitingForResponse && !THJava.busyFlag)
                    {
                        if (THJava.historyMode == 1)
                        {
                            InputRouter.softKeys.setKey(StringTable.get(29), 27, 1);
                        }
                        else if (THJava.currentDepth >= 0)
                        {
                            InputRouter.softKeys.setKey(StringTable.get(26), 5, 1);
                        }
                        else if (InputRouter.activeWidget == null)
                        {
                            InputRouter.softKeys.setKey("", 0, 1);
                        }
                    }

                    // Navigation is finished only after the canvas is back on screen.
                    if (THJava.busyFlag || THJava.waitingForResponse)
                    {
                        THJava.finishNavigation(InputField.current != null ? InputField.current.mode : -1);
                    }

                    THJava.instance.getGameCanvas().repaint();
                }
                else if (command == THJava.menuCommand)
                {
                    // The menu command clears the box instead of opening a menu.
                    this.textBox.setString("");
                }
                else if (command == this.cancelCommand && this.screenType == 11)
                {
                    ReaderCanvas.setScreen(THJava.instance.getGameCanvas());
                    THJava.refreshMenu(); // the right soft key, Cancel while the menu was open, is Back again
                }
                else if (command == this.okCommand && this.screenType == 11)
                {
                    String s2 = this.textBox.getString();
                    THJava.stateByte = 0;
                    // An empty message leaves the box on screen. For example, "hello" is sent as
                    // "<PM 0 5 hello>" followed by CRLF.
                    if (s2.length() > 0)
                    {
                        // message length is sent in hex ahead of the text
                        THJava.handleKeyBuffer(new StringBuffer().append("<PM 0 ").append(Integer.toHexString(s2.length())).append(" ").append(s2).append(">\r\n").toString());
                        ReaderCanvas.setScreen(THJava.instance.getGameCanvas());
                    }
                }
                else if (THJava.hasFileConnection)
                {
                    // File screens act only when a file connection is available, and each returns
                    // to the canvas first.
                    if (command == this.okCommand)
                    {
                        ReaderCanvas.setScreen(THJava.instance.getGameCanvas());
                        if (this.screenType == 1 || this.screenType == 8)
                        {
                            FileTask task = null;
                            if (this.screenType == 1)
                            {
                                // Screen 1 creates FileTask kind 3 with flag 0, and screen 8 with
                                // flag 2 when suppressOutput is set. The task then runs on its own
                                // thread with the typed folder name.
                                task = new FileTask(3, (byte)0);
                            }
                            else if (THJava.suppressOutput && this.screenType == 8)
                            {
                                task = new FileTask(3, (byte)2);
                            }

                            task.folderName = this.textBox.getString();
                            new Thread(task).start();
                        }
                        else if (this.screenType == 2)
                        {
                            // The name is trimmed; a blank name shows alert 141 and stores
                            // nothing.
                            String s1 = this.textBox.getString().trim();
                            if (s1.length() != 0)
                            {
                                FileTask.currentFileName = s1;
                                FileTask.sendStop();
                            }
                            else
                            {
                                AlertBox.show(StringTable.get(58), StringTable.get(7), StringTable.get(48), 141, "", 0);
                            }
                        }
                        else if (this.screenType == 3)
                        {
                            String newName = this.textBox.getString().trim();
                            if (newName.length() != 0)
                            {
                                // Replaces the book name at its even index, leaving the pair's
                                // other entry in place, then rebuilds the names from the even
                                // indices. For example, 6 entries give 3 names from indices 0, 2
                                // and 4.
                                Config.books.removeElementAt(FileTask.selected << 1);
                                Config.books.insertElementAt(newName, FileTask.selected << 1);
                                int size = Config.books.size();
                                String[] names = new String[size >> 1];
                                for (int i = 0; i < size >> 1; ++i)
                                {
                                    names[i] = (String)Config.books.elementAt(i << 1);
                                }

                                new MenuList(names, StringTable.get(6), 0, 21).openMenu();
                            }
                            else
                            {
                                AlertBox.show(StringTable.get(58), StringTable.get(7), StringTable.get(48), 142, "", 0);
                            }
                        }
                    }
                    else if (command == this.cancelCommand)
                    {
                        ReaderCanvas.setScreen(THJava.instance.getGameCanvas());
                        // Cancel on screen 1 reopens the entry through FileTask; on screen 3 it
                        // reopens the book list with the same menu id 21.
                        if (this.screenType == 1)
                        {
                            FileTask.openEntry();
                        }
                        else if (this.screenType == 3)
                        {
                            int size = Config.books.size();
                            String[] names = new String[size >> 1];
                            for (int i = 0; i < size >> 1; ++i)
                            {
                                names[i] = (String)Config.books.elementAt(i << 1);
                            }

                            new MenuList(names, StringTable.get(6), 0, 21).openMenu();
                        }
                    }
                }
            }
        }
        catch (OutOfMemoryError e)
        {
            // Running out of memory anywhere in the dispatch frees memory and asks the reader
            // canvas to recover.
            THJava.ensureMemory(THJava.memoryThreshold, null);
            ReaderCanvas.recover();
        }
    }
}
