/*
 * Provides a single-line text entry field drawn on the MIDP canvas. It handles keypad multi-tap
 * and keyboard typing, a blinking caret and a selection, and in mode 0 a drop-down list of address
 * completions. The constructor picks a font and the starting text and makes itself the static
 * current field. It then either hands entry to a Launcher thread or starts its own thread, whose
 * run loop blinks the caret, ends multi-tap cycles and requests repaints. handleKeyPress edits the
 * buffer through processKeyInput, then moves through suggestions or calls commit or finish, which
 * store the value on the active page element, send a request and close input. dispose stops the
 * loop and clears the shared static state.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Only one instance is in use at a time, reached through the static current field. Its Runnable
 * side runs only when the constructor starts it on its own thread.
 */
public final class InputField implements Runnable {
    // Left edge of the field
    int left;
    
    // Top position of the field
    private int top;
    
    // Width of the field
    private int width;
    
    // Height of the field
    private int height;
    
    // Input mode
    int mode;
    
    // Current active input field
    static InputField current = null;
    
    // Default text value
    static String defaultText;
    
    // Saved text to restore
    static String savedText = null;
    
    // Suggestion list properties
    private int suggestionWidth;
    /**
     * Pixel height of the suggestion box: lastVisible rows at a pitch of lineHeight + 1, minus
     * one.
     */
    private int suggestionAreaHeight;
    /**
     * Height left below the field for the list. It is set only for mode 0 under renderMode 1, and
     * buildSuggestions divides it by the row pitch to get the number of visible rows.
     */
    private int bottomSpace;
    /**
     * Holds the constructor's width argument, not a y position. It serves as the full width of the
     * suggestion list.
     */
    private int areaTop;
    /**
     * Index 0 always holds the typed input. Entries 1..suggestionCount are completions, the last
     * one being a string-table label followed by the quoted input.
     */
    private String[] suggestions;
    /**
     * Number of entries after index 0. Zero means no list is drawn and UP and DOWN act
     * differently.
     */
    int suggestionCount;
    /**
     * Highlighted entry. 0 stands for the typed text itself, which is never drawn as a row because
     * rows start at firstVisible ≥ 1.
     */
    private int suggestionIndex;
    /**
     * Inclusive range of suggestion indices drawn as rows. Scrolling shifts both ends by the same
     * amount, so the window keeps its size.
     */
    int firstVisible;
    int lastVisible;
    /**
     * True when there are more entries than visible rows. This narrows the list and draws a
     * scrollbar.
     */
    private boolean scrollable;
    /**
     * Set from the font height only by the constructor in renderMode 1. Rows are spaced lineHeight
     * + 1 pixels apart.
     */
    int lineHeight = 0;
    
    // Scrollbar properties
    private int scrollbarWidth = 5;
    /**
     * Height of the scrollbar thumb, recomputed by buildSuggestions whenever the list scrolls.
     */
    private int scrollbarHeight = 20;
    /**
     * Pixels the thumb moves for every scrollTotal entries scrolled.
     */
    private int scrollbarStep = 0;
    /**
     * Rows scrolled past the top. handlePointerReleased adds it to turn a tapped row into an entry
     * index.
     */
    int scrollOffset = 0;
    /**
     * Entries per thumb step. buildSuggestions raises it until scrollbarStep becomes positive.
     */
    private int scrollTotal = 0;

    // Character mapping for multi-tap input
    private static char[] punctuationKeys;
    private static char[] keysAbc2;
    private static char[] keysDef3;
    private static char[] keysGhi4;
    private static char[] keysJkl5;
    private static char[] keysMno6;
    private static char[] keysPqrs7;
    private static char[] keysTuv8;
    private static char[] keysWxyz9;
    private static char[] keysZero;
    private static char[] keysHash;

    static {
        // Table for key '1': punctuation, with the digit itself in the middle of the cycle.
        punctuationKeys = new char[]{
            '.', '/', '_', '-', ':', '?', '1', '@', '%', '$', 
            '&', '*', '(', ')', '+', '=', '!', '\\', '#', '"'
        };
        // Each letter key cycles through its letters and then its digit. Example: four quick
        // presses of '2' end on '2'.
        keysAbc2 = new char[]{'a', 'b', 'c', '2'};
        keysDef3 = new char[]{'d', 'e', 'f', '3'};
        keysGhi4 = new char[]{'g', 'h', 'i', '4'};
        keysJkl5 = new char[]{'j', 'k', 'l', '5'};
        keysMno6 = new char[]{'m', 'n', 'o', '6'};
        keysPqrs7 = new char[]{'p', 'q', 'r', 's', '7'};
        keysTuv8 = new char[]{'t', 'u', 'v', '8'};
        keysWxyz9 = new char[]{'w', 'x', 'y', 'z', '9'};
        // '0' gives a space and then '0'. '#' gives a space and then '#'.
        keysZero = new char[]{' ', '0'};
        keysHash = new char[]{' ', '#'};
    }

    // Input field state
    private StringBuffer text = new StringBuffer();
    /**
     * Copy of text taken after every edit. updateCaret measures from this copy, so it must be
     * refreshed before updateCaret runs after any change to text.
     */
    String textSnapshot = "";

    // Input tracking
    private int lastKey = Integer.MIN_VALUE;
    /**
     * Position in the current multi-tap array. processKeyInput wraps it once it reaches the array
     * length.
     */
    private int repeatCount = 0;
    
    // Font rendering
    private Codec customFont = null;
    private Font nativeFont = null;
    
    // Field position
    private int fieldY = 0;
    private int fieldHeight = 0;
    /**
     * Horizontal shift applied to the text so the caret stays inside the box. It is 1 while the
     * text fits and becomes negative once it does not.
     */
    private int cursorOffset = 1;
    
    // Timing
    private long lastKeyTime = 0L;
    /**
     * After this many milliseconds without a press, run sets startNewChar, so the next press
     * starts a new character instead of cycling.
     */
    private long keyTimeout = 1000L;
    
    // Caret state
    private int caretPos = 0;
    /**
     * Pixel width of the text before the caret. It is also the caret's x offset inside the box.
     */
    private int caretWidth = 0;
    /**
     * resetText and deleteSelection set this to -1, and selectRange sets it to a valid start.
     */
    int selStart = 0;
    private int selLength = 0;
    /**
     * While set, the next character or backspace deletes the selected range first, and drawText
     * highlights it.
     */
    boolean hasSelection = false;
    private boolean caretVisible = true;
    private long blinkInterval = 500L;
    private long lastBlinkTime = 0L;
    /**
     * False while the last typed multi-tap character can still be cycled. During that time
     * drawText shows it as a one-character highlight instead of a caret.
     */
    private boolean startNewChar = true;
    
    // Display and thread state
    private Canvas canvas = null;
    /**
     * Ends run's loop. dispose sets it.
     */
    private boolean stopped = false;
    /**
     * Suppresses repaint requests from run. The caret keeps blinking.
     */
    private boolean paused = false;
    /**
     * Set while a key press has handed entry to a Launcher thread. processKeyInput clears it on
     * every key.
     */
    boolean launching = false;
    
    // Case mode
    boolean uppercaseMode = false;

    /**
     * Creates the input field
     */
    public InputField(int x, int y, int w, int h, int mode) {
        // Called before any field of this instance is set.
        THJava.stopTimers();

        this.left = x;
        this.top = y;
        this.width = w;
        this.mode = mode;

        Object fontObj;
        // Font comes from the active page element's field font, then its page font, or the
        // application default when no element is active.
        if (TextFieldItem.focused != null) {
            if (TextFieldItem.focused.fieldFont != null) {
                fontObj = TextFieldItem.focused.fieldFont;
            }
            else {
                fontObj = TextFieldItem.focused.pageFont;
            }
        }
        else {
            fontObj = AppState.defaultFont;
        }
        // Height is taken as given here and may be replaced below by the font-derived field
        // height.
        this.height = h;

        // Only renderMode 1 measures a font and sets up the box. Modes 4 and 5 use the requested
        // height. Other modes pass 10, which applyFont ignores because it uses the font height
        // plus 5.
        if (Config.renderMode == 1) {
            if (mode == 4 || mode == 5) {
                applyFont(y, h, fontObj);
            }
            else {
                applyFont(y, 10, fontObj);
            }
            // applyFont may replace this.mode with the active element's input mode. The tests here
            // use the constructor argument.
            if (mode == 2 || mode == 3) {
                this.height = fieldHeight;
            }
        }

        String initText = "";

        // Mode 2 restores the text that handleKeyPress saved on its last key press.
        if (mode == 2) {
            initText = THJava.searchText;
        }
        else if (mode == 3 || mode == 6) {
            if (defaultText != null && !defaultText.equals("")) {
                initText = defaultText;
            }
        }
        else {
            if (Config.renderMode != 1 || (mode != 4 && mode != 5)) {
                if (defaultText != null && defaultText.length() > 0) {
                    initText = defaultText;
                }
                else {
                    initText = "www.";
                }
                if (PageLoader.currentPage != null && PageLoader.currentPage.url != null && !THJava.menuActive) {
                    if (PageLoader.currentPage.type != 2) {
                        initText = PageLoader.currentPage.url;
                    }
                }
                else if (savedText != null && !savedText.equals("") && !THJava.menuActive) {
                    initText = savedText;
                }
                // Keeps the starting text within the same 2048-character limit as the buffer.
                if (initText.length() > 2048) {
                    initText = initText.substring(0, 2048);
                }
            }
            else {
                initText = defaultText;
            }
        }

        // Resets the list so nothing is shown until the first edit, the first DOWN key or setText.
        scrollable = false;
        lastVisible = 1;
        firstVisible = 1;
        suggestionCount = 0;
        suggestionIndex = 0;
        
        // resetText puts the caret after the last character.
        resetText(initText);

        if (Config.renderMode == 1) {
            stopped = false;
            // In renderMode 1 the whole starting text is selected, so the first typed character
            // replaces it and a tap drops the selection.
            if (initText != null && initText.length() > 0) {
                selectRange(0, initText.length());
            }
            // In mode 0, top moves below the box so the suggestion list opens under it. The list
            // gets the full width and the remaining height.
            if (mode == 0) {
                this.top += fieldHeight;
                areaTop = w;
                bottomSpace = this.height - fieldHeight;
            }
            // Row height for the suggestion list comes from whichever font applyFont kept.
            if (customFont != null) {
                lineHeight = customFont.lineHeight();
            }
            else if (nativeFont != null) {
                lineHeight = nativeFont.getHeight();
            }
        }

        // Registered as current before a Launcher starts, so code reached from it can find this
        // field.
        current = this;

        // Chooses between native entry through a Launcher and drawing inline with its own caret
        // thread. paint and drawText test the same flags. inputType is mode + 1, so only mode 6
        // gives 7 and preloads Launcher.resultText.
        if ((!THJava.inlineInput && THJava.fullScreenInput) || (Config.renderMode != 1 && (THJava.inlineInput || !THJava.fullScreenInput))) {
            if ((TextEditor.inputMode = (byte)(this.mode + 1)) == 7) {
                current.setText(TextEditor.pendingText);
            }
            (new TextEditor()).start();
        }
        else if (Config.renderMode == 1) {
            (new Thread(current)).start();
        }
    }

    /**
     * Paint the field
     */
    final synchronized void paint(Graphics g) {
        // Same test as the constructor. Launcher-driven fields leave painting to the midlet, and
        // only when full screen with a field current.
        if ((!THJava.inlineInput && THJava.fullScreenInput) || (Config.renderMode != 1 && (THJava.inlineInput || !THJava.fullScreenInput))) {
            if (THJava.fullScreenInput && current != null) {
                THJava.instance.paintSearchBox(g);
            }
        }
        else {
            // Mode 3 uses a different background colour from the other modes.
            g.setColor(mode == 3 ? 16777215 : 16775628);
            if (THJava.fullScreenInput) {
                // In full screen the panel covers from 7 pixels above top down to the bottom of
                // the screen, with a 1-pixel rule on its upper edge.
                g.fillRect(0, top - 7, THJava.instance.getGameCanvas().screenWidth, THJava.instance.getGameCanvas().screenHeight - top + 5);
                g.setColor(0);
                g.fillRect(0, top - 7, THJava.instance.getGameCanvas().screenWidth, 1);
            }
            if (THJava.backgroundView != null && THJava.touchScreen) {
                // The background view is painted with the global text colour switched to the
                // theme's input colour. The old colour is put back right after.
                if (!THJava.menuActive || THJava.forceBackground) {
                    int saveColor = DisplayConstants.textColor;
                    DisplayConstants.textColor = DisplayConstants.inputTextColor;
                    THJava.backgroundView.paint(g);
                    DisplayConstants.textColor = saveColor;
                }
            }
            drawText(g);
            
            if (mode == 0) {
                // Render suggestion list
                int numSugs = 0;
                int sugWidth = 0;
                int sugTop = 0;
                int sugIndex = 0;
                int visFirst = 0;
                int visLast = 0;
                int scrollPos = 0;
                int scrollTotal = 0;
                boolean scrollable = false;
                String[] sugStrings = null;
                
                // List state is copied into locals, and only the visible strings into a new array.
                // The drawing below then works from one snapshot.
                if (suggestionCount > 0) {
                    numSugs = suggestionCount;
                    sugWidth = suggestionWidth;
                    sugTop = suggestionAreaHeight;
                    sugIndex = InputField.this.suggestionIndex;
                    visFirst = firstVisible;
                    visLast = lastVisible;
                    scrollable = InputField.this.scrollable;
                    scrollPos = scrollOffset;
                    scrollTotal = InputField.this.scrollTotal;
                    
                    try {
                        // One slot per visible row. Example: firstVisible 3 and lastVisible 7 give
                        // 5 strings, taken from suggestions[3..7].
                        sugStrings = new String[visLast - visFirst + 1];
                        for (int i = 0; i < sugStrings.length; i++) {
                            sugStrings[i] = InputField.this.suggestions[visFirst + i];
                        }
                    }
                    catch (OutOfMemoryError oom) {
                        // Running out of memory for the copy abandons the whole paint after the
                        // alert.
                        THJava.ensureMemory(THJava.memoryThreshold, null);
                        return;
                    }
                }
                
                Codec savedCustomFont = InputField.this.customFont;
                Font savedNativeFont = InputField.this.nativeFont;
                // The clip is saved here and restored after the list, because the list clips to
                // its own box and scrollbar strip.
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipW = g.getClipWidth();
                int clipH = g.getClipHeight();
                
                try {
                    int startX = InputField.this.left;
                    int startY = InputField.this.top;
                    
                    if (numSugs > 0) {
                        g.setColor(16777215);
                        // The box starts 2 pixels below top and is sugWidth by
                        // suggestionAreaHeight pixels in size.
                        g.fillRect(startX, startY + 2, sugWidth, sugTop);
                        g.setColor(0);
                        g.drawRect(startX, startY + 2, sugWidth, sugTop);
                        g.setClip(startX, startY + 2, sugWidth, sugTop);
                        
                        int y = startY + 2;
                        
                        // Each row is cut to the box width. The highlighted row gets a filled bar
                        // and contrasting text. Rows advance lineHeight + 1, the same pitch
                        // buildSuggestions used for the box height.
                        for (int i = visFirst; i <= visLast; i++) {
                            String str = sugStrings[i - visFirst];
                            
                            if (InputField.this.customFont != null) {
                                str = Crypto.truncate(str, sugWidth, savedCustomFont, -1);
                            }
                            else if (InputField.this.nativeFont != null) {
                                str = Crypto.truncate(str, sugWidth, InputField.this.nativeFont, -1);
                            }
                            
                            if (i == sugIndex) {
                                g.setColor(3238597);
                                g.fillRect(startX, y, sugWidth, InputField.this.lineHeight);
                                g.setColor(16777215);
                                
                                if (savedCustomFont != null) {
                                    // Codec.draw takes a baseline, so the ascent is
                                    // added. The native call uses anchor 20, which is TOP|LEFT.
                                    savedCustomFont.draw(g, str, startX + 2, y + InputField.this.customFont.ascent());
                                }
                                else if (savedNativeFont != null) {
                                    g.setFont(savedNativeFont);
                                    g.drawString(str, startX + 2, y, 20);
                                }
                                g.setColor(0);
                            }
                            else if (savedCustomFont != null) {
                                savedCustomFont.draw(g, str, startX + 2, y + InputField.this.customFont.ascent());
                            }
                            else {
                                g.setFont(savedNativeFont);
                                g.drawString(str, startX + 2, y, 20);
                            }
                            
                            y += InputField.this.lineHeight + 1;
                        }
                        
                        // Draw scrollbar if needed
                        if (scrollable) {
                            // The scrollbar occupies a scrollbarWidth strip just right of the
                            // list. buildSuggestions narrowed the list to leave room for it.
                            g.setClip(startX + sugWidth, startY + 2, InputField.this.scrollbarWidth, sugTop + 1);
                            g.setColor(0);
                            g.drawRect(startX + sugWidth, startY + 2, InputField.this.scrollbarWidth - 1, sugTop);
                            g.setColor(16777215);
                            g.fillRect(startX + sugWidth + 1, startY + 2, InputField.this.scrollbarWidth - 2, sugTop);
                            
                            // Integer division runs first. Example: scrollPos 4, scrollTotal 2 and
                            // scrollbarStep 10 put the thumb 20 pixels below startY. A scrollTotal
                            // of zero is treated as 1.
                            int scrollY = startY + scrollPos / (scrollTotal <= 0 ? 1 : scrollTotal) * InputField.this.scrollbarStep;
                            g.setColor(0);
                            g.drawRect(startX + sugWidth, scrollY, InputField.this.scrollbarWidth - 1, InputField.this.scrollbarHeight);
                            g.setColor(8421504);
                            g.fillRect(startX + sugWidth + 1, scrollY, InputField.this.scrollbarWidth - 2, InputField.this.scrollbarHeight);
                        }
                    }
                }
                catch (Exception e) {
                }
                catch (OutOfMemoryError oom) {
                    THJava.ensureMemory(THJava.memoryThreshold, null);
                }
                
                g.setClip(clipX, clipY, clipW, clipH);
            }
        }
    }

    /**
     * Handle key press events
     */
    final synchronized boolean handleKeyPress(int keyCode) {
        try {
            boolean keyHandled = false;
            // Text before the key, compared afterwards to decide whether mode 0 must rebuild its
            // suggestions.
            String prevText = text.toString();
            
            if (THJava.searchBoxVisible) {
                // Any key hides the overlay banner that drawText shows.
                THJava.searchBoxVisible = false;
            }
            
            int gameAction;
            // Negative codes are device keys and are mapped through getGameAction. Non-negative
            // codes are compared directly against game action values.
            if (keyCode < 0) {
                gameAction = THJava.instance.getGameCanvas().getGameAction(keyCode);
            }
            else {
                gameAction = keyCode;
            }
            
            if (!THJava.searchMatched) {
                // Text is edited unless renderMode is 0 while the canvas is on screen. In that
                // case the key goes straight to the mode handling below.
                if (Config.renderMode != 0 || Display.getDisplay(THJava.instance).getCurrent() != THJava.instance.getGameCanvas()) {
                    keyHandled = processKeyInput(keyCode);
                }
            }
            else {
                // Handle special key navigation
                if (8 == gameAction && keyCode != 53) {
                    THJava.searchMatched = false;
                    THJava.searchBoxVisible = false;
                    if (THJava.instance.searchResults.size() > 0) {
                        TextItem entry = (TextItem)THJava.instance.searchResults.elementAt(THJava.instance.searchCursor);
                        entry.highlight = 0;
                        entry.invalidate();
                        PageLoader.currentPage.refresh();
                        THJava.repaintAndFlush();
                        THJava.instance.searchResults.removeAllElements();
                        THJava.searchIndex = -1;
                    }
                    THJava.instance.searchCursor = -1;
                    THJava.refreshMenu();
                }
                else if (50 == keyCode && !THJava.searchBoxVisible) {
                    THJava.instance.searchNext(false);
                }
                else if (56 == keyCode && !THJava.searchBoxVisible) {
                    THJava.instance.searchNext(true);
                }
                keyHandled = true;
            }

            String newText = text.toString();
            // The midlet sees the text after every key. Mode 2 also keeps it in
            // THJava.searchText, which the constructor reads back.
            THJava.instance.searchQuery = newText;
            
            if (mode == 2) {
                THJava.searchText = THJava.instance.searchQuery;
            }
            
            // Enter on keyboards, -5 with alternate key codes and -8 on paired keyboards all count
            // as FIRE from here on.
            if (THJava.pairedKeyboard || THJava.fullKeyboard) {
                if (keyCode == 10) {
                    gameAction = 8; // Fire
                }
            }
            if (THJava.altKeyCodes && keyCode == -5) {
                gameAction = 8; // Fire
            }
            if (THJava.pairedKeyboard && keyCode == -8) {
                gameAction = 8; // Fire
            }
            
            // Handle different modes
            if (mode == 0) {
                // Suggestion mode
                if (keyHandled) {
                    // An edit that changed the text rebuilds the list for the new text. Keys that
                    // changed nothing leave it alone.
                    if (prevText != null && newText != null && !prevText.equals(newText)) {
                        buildSuggestions(newText);
                    }
                    return true;
                }
                
                if (gameAction == 1) {
                    // Up
                    moveUp(1);
                    return true;
                }
                if (gameAction == 6) {
                    // Down
                    if (suggestionCount <= 0) {
                        buildSuggestions(newText);
                    }
                    moveDown(1);
                    return true;
                }
                if (gameAction == 8) {
                    // Fire
                    if (THJava.instance.getGameCanvas().loadState != 0) {
                        THJava.instance.getGameCanvas().committing = true;
                    }
                    THJava.instance.beginLoading();
                    commit();
                    THJava.instance.getGameCanvas().committing = false;
                }
                return false;
            }
            
            if (mode == 3 || mode == 4 || mode == 5) {
                // In modes 3, 4 and 5, UP and DOWN issue command 90. This is checked before
                // keyHandled, so arrows never edit these fields.
                if (gameAction == 1 || gameAction == 6) {
                    // Up or Down
                    THJava.instance.onCommand(90);
                    return true;
                }
                if (keyHandled) {
                    return true;
                }
                if (gameAction == 8) {
                    // Fire
                    finish(true);
                }
                return false;
            }
            
            // Handles every other mode. Consumed edits return true and FIRE calls finish. Mode 6
            // is the exception: DOWN with more than one history entry opens the page's history
            // view.
            if (mode != 6 || gameAction != 6 || Config.items.size() <= 1) {
                if (keyHandled) {
                    return true;
                }
                if (gameAction == 8) {
                    // Fire
                    finish(true);
                }
                return false;
            }
            
            // History mode
            if (TextFieldItem.focused != null) {
                THJava.instance.openMenu(TextFieldItem.focused);
            }
            return false;
        }
        catch (Exception e) {
            return false;
        }
        catch (OutOfMemoryError oom) {
            THJava.ensureMemory(THJava.memoryThreshold, null);
            return false;
        }
    }

    /**
     * Dispose/cleanup
     */
    final void dispose() {
        if (Config.renderMode == 1) {
            // stopped ends run's loop at its next pass. The 10 ms sleep gives that thread a chance
            // to see it.
            stopped = true;
            Crypto.sleep(10);
        }
        // Mode 0, and renderMode 1 modes 4 and 5, push the active element's value once more before
        // it is cleared.
        if (mode == 0 || (Config.renderMode == 1 && (mode == 4 || mode == 5))) {
            if (TextFieldItem.focused != null) {
                TextFieldItem.focused.update();
            }
        }
        // Clears the shared static state, so after dispose neither an active element nor a current
        // field is set.
        TextFieldItem.focused = null;
        EditableItem.activeEditor = null;
        current = null;
    }

    /**
     * Get edge state: 1 when the caret runs past the right screen edge, 2 when past the left
     */
    final int getEdgeState() {
        // Only modes 4 and 5 report an edge. Example: left 10, caretWidth 220, cursorOffset 1 on a
        // 230-pixel screen gives 234 > 230, so the result is 1 as long as 221 < width + 3.
        if (mode == 4 || mode == 5) {
            int checkWidth = caretWidth + cursorOffset;
            if (left + checkWidth + 3 > THJava.instance.getGameCanvas().screenWidth && checkWidth < width + 3) {
                return 1;
            }
            if (left + checkWidth < 3) {
                return 2;
            }
        }
        return 0;
    }

    /**
     * Finish input
     */
    final void finish(boolean forward) {
        // The listener is told first, with a code of 0, before the value changes.
        if (TextFieldItem.focused != null && TextFieldItem.focused.listener != null) {
            TextFieldItem.focused.listener.handleEvent(TextFieldItem.focused, 0);
        }
        
        if (TextFieldItem.focused != null && text.toString() != null) {
            // An empty buffer is stored only in modes 4 and 5. Other modes keep the element's old
            // value when nothing was typed.
            if (text.toString().length() > 0 || mode == 4 || mode == 5) {
                TextFieldItem.focused.value = Codec.encode(text.toString());
                TextFieldItem.focused.update();
            }
        }
        
        if (TextFieldItem.focused != null) {
            if (mode == 4 || mode == 5) {
                // The form id is turned into its decimal string for Config.hasForm. Modes 4 and 5
                // commit when there is no form id or no form registered under that id.
                if (TextFieldItem.focused.fieldId == 0 || !Settings.hasKey(new StringBuffer().append("").append(TextFieldItem.focused.fieldId).toString())) {
                    commit();
                }
            }
        }
        
        // Mode 6 always commits. commit itself ends with THJava.closeInput.
        if (mode == 6) {
            commit();
        }
        
        if (forward) {
            THJava.finishNavigation(mode);
        }
    }

    /**
     * Handle game actions
     */
    final boolean handleGameAction(int keyCode) {
        // Backspace is always consumed.
        if (isBackspace(keyCode)) {
            return true;
        }
        
        // Covers every mode from 0 to 6 except 1, where UP, DOWN, LEFT and RIGHT are left to the
        // caller.
        if (mode == 0 || mode == 2 || mode == 3 || mode == 4 || mode == 5 || mode == 6) {
            int action = -1000;
            try {
                if (keyCode < 0) {
                    action = THJava.instance.getGameCanvas().getGameAction(keyCode);
                }
                else {
                    action = keyCode;
                }
            }
            catch (IllegalArgumentException e) {}
            
            if (action == 6 || action == 1 || action == 2 || action == 5) {
                return true;
            }
        }
        return false;
    }

    /**
     * Layout/position the field
     */
    public final void layout() {
        // Places the field 10 pixels above the command bar. fieldY follows, so drawing and tap
        // tests move with it.
        top = DisplayConstants.screenHeight - AppState.commandBar.getHeight() - 10;
        fieldY = top;
    }

    /**
     * Commit/finalize input
     */
    final void commit() {
        // sourceIndex 0 means the highlight is on the last entry, the quoted input, so the typed
        // text is sent as a GS request. 1 means the buffer is treated as an address to load. 2
        // means renderMode 1 modes 4 and 5 send a tf field value. Example: typed "cats" with no
        // history selection sends "<GS 0 4 cats>\r\n".
        int sourceIndex = (suggestionIndex == suggestionCount && suggestionCount > 0 && suggestions != null) ? 0 : 1;
        
        if (mode == 5) {
            // Mode 5 sets this flag before anything is sent, even if the text turns out empty.
            THJava.secureSubmitted = true;
        }
        
        if (Config.renderMode == 1 && (mode == 4 || mode == 5)) {
            sourceIndex = 2;
        }
        
        String result;
        if (sourceIndex == 0 && suggestions != null) {
            result = suggestions[0];
        }
        else {
            result = text.toString();
        }
        
        if (result != null) {
            // Surrounding spaces are trimmed. A whitespace-only result sends nothing, but input is
            // still closed at the end.
            result = result.trim();
            
            // Mode 6 stores the value even when it is empty.
            if (TextFieldItem.focused != null && mode == 6) {
                TextFieldItem.focused.value = Codec.encode(result);
                TextFieldItem.focused.update();
            }
            
            if (result.length() > 0) {
                // Other modes store the value only when it is not being sent as a GS request.
                if (mode != 6 && TextFieldItem.focused != null && sourceIndex != 0) {
                    TextFieldItem.focused.value = Codec.encode(result);
                    TextFieldItem.focused.update();
                }
                
                Navigator.userNavigation = true;
                
                if (sourceIndex == 0 || mode == 6) {
                    int suggestionType = 0;
                    // The GS type is the id of the selected history entry when that index is
                    // valid, and otherwise 0.
                    if (Config.selectedIndex != -1 && Config.selectedIndex < Config.items.size()) {
                        suggestionType = ((Account)Config.items.elementAt(Config.selectedIndex)).priority;
                    }
                    THJava.sendMarkup(new StringBuffer().append("<GS ").append(suggestionType).append(" ").append(result.length()).append(" ").append(result).append(">\r\n").toString(), 4);
                }
                else if (Config.renderMode == 1 && sourceIndex == 2) {
                    // The length is written in hex. Example: a 20-character value becomes
                    // "<tf,14," followed by the value and ">\r\n", sent after the element's field
                    // prefix.
                    String str = new StringBuffer().append("<tf,").append(Integer.toHexString(result.length())).append(",").append(result).append(">\r\n").toString();
                    Config.requestFlags |= 2;
                    String url = TextFieldItem.focused.getTag();
                    THJava.sendMarkup(new StringBuffer().append(url).append(str).toString(), 6);
                }
                else {
                    // A page that is still loading is stopped first when THJava.stopBeforeNavigate
                    // asks for it.
                    if (THJava.currentPage.active && THJava.stopBeforeNavigate) {
                        THJava.instance.onCommand(6);
                    }
                    String loadStr = Navigator.buildRequest(result);
                    THJava.sendMarkup(loadStr, 0);
                }
            }
        }
        
        // Input is closed on every path, including empty results.
        THJava.finishNavigation(mode);
    }

    /**
     * Selects the menu entry when the menu is active and issues command 92
     */
    private static void returnToMenu() {
        if (THJava.menuActive) {
            // Item 6 of the holder's menu is used, or item 4 when slot 6 holds null.
            MenuItem item = (MenuItem)InputRouter.currentMenu.items.elementAt(6);
            if (item == null) {
                item = (MenuItem)InputRouter.currentMenu.items.elementAt(4);
            }
            THJava.instance.getGameCanvas().selectItem(item, 0, 0);
        }
        THJava.instance.onCommand(92);
    }

    /**
     * Move down in suggestions
     */
    private void moveDown(int amount) {
        // With no list, DOWN goes back to the menu through returnToMenu.
        if (suggestionCount <= 0) {
            returnToMenu();
            return;
        }
        
        // The highlight moves inside the window while the target row is visible. Otherwise the
        // window scrolls down by the same amount. Example: window 1..5 of 8 entries with the
        // highlight on 5: DOWN gives window 2..6, highlight 6 and scrollOffset 1.
        if (suggestionIndex + amount <= lastVisible) {
            suggestionIndex += amount;
        }
        else if (lastVisible + amount > suggestionCount) {
            // Past the end: keep the typed text and leave the list
            if (TextFieldItem.focused != null) {
                TextFieldItem.focused.value = Codec.encode(suggestions[0]);
            }
            savedText = suggestions[0];
            returnToMenu();
        }
        else {
            suggestionIndex += amount;
            firstVisible += amount;
            lastVisible += amount;
            scrollOffset += amount;
        }
        
        // The field text follows the new highlight.
        applySuggestion();
    }

    /**
     * Move up in suggestions
     */
    private void moveUp(int amount) {
        // With no list, UP does nothing.
        if (suggestionCount <= 0) {
            return;
        }
        
        // Reaching 0 resets the window to the top and highlights the typed text, which has no row
        // of its own.
        if (suggestionIndex - amount == 0) {
            suggestionIndex = 0;
            scrollOffset = 0;
            firstVisible = 1;
            lastVisible = firstVisible + (lastVisible - firstVisible);
        }
        else if (suggestionIndex - amount < 0) {
            // Wrap to bottom
            suggestionIndex = suggestionCount;
            scrollOffset = suggestionCount - (lastVisible - firstVisible + amount);
            int prevLast = lastVisible;
            lastVisible = suggestionIndex;
            prevLast -= firstVisible;
            firstVisible = lastVisible - prevLast;
        }
        else if (suggestionIndex - amount >= firstVisible) {
            suggestionIndex -= amount;
        }
        else {
            suggestionIndex -= amount;
            firstVisible -= amount;
            lastVisible -= amount;
            scrollOffset -= amount;
        }
        
        applySuggestion();
    }

    /**
     * Update field with selected suggestion
     */
    private void applySuggestion() {
        // The last entry, the quoted input, leaves the buffer untouched. Index 0 restores the
        // typed text.
        if (suggestionIndex != suggestionCount) {
            if (suggestionIndex == 0) {
                resetText(suggestions[0]);
                return;
            }
            
            resetText(suggestions[suggestionIndex]);
            
            int start = suggestions[suggestionIndex].indexOf(suggestions[0]);
            if (start >= 0) {
                start += suggestions[0].length();
            }
            
            if (start >= 0) {
                selectRange(start, suggestions[suggestionIndex].length() - start);
            }
        }
    }

    /**
     * Get field text
     */
    final String getText() {
        return text.toString();
    }

    /**
     * Set field text
     */
    final synchronized void setText(String str) {
        // Mode 0 also rebuilds the list for the new text. Commands are refreshed in every mode.
        resetText(str);
        if (mode == 0) {
            buildSuggestions(str);
        }
        THJava.refreshMenu();
    }

    /**
     * Build suggestion list
     */
    private void buildSuggestions(String input) {
        // renderMode 0 never shows a list.
        if (Config.renderMode == 0) {
            return;
        }
        
        // Every call starts a fresh 20-slot array with the input at index 0 and the highlight on
        // the typed text.
        int idx = 1;
        suggestionCount = 0;
        suggestions = new String[20];
        suggestions[0] = input;
        firstVisible = 1;
        suggestionIndex = 0;
        suggestionAreaHeight = 0;
        
        String[] protocols = new String[]{"http://", "https://", "ftp://", "smtp://"};
        String protocol = "";
        
        // Empty input leaves suggestionCount at 0, so no list is drawn.
        if (input.length() <= 0) {
            return;
        }
        
        String lowerInput = input.toLowerCase();
        
        // Add protocol suggestions
        for (int i = 0; i < protocols.length; i++) {
            if (protocols[i].startsWith(lowerInput) && !protocols[i].equals(lowerInput)) {
                suggestions[idx++] = protocols[i];
            }
            if (lowerInput.startsWith(protocols[i])) {
                protocol = protocols[i];
            }
        }
        
        // Strip protocol
        int protocolIdx = input.indexOf("://");
        // Everything after the first "://" is compared against stored addresses.
        int startIdx = (protocolIdx >= 0) ? protocolIdx + 3 : 0;
        String hostname = lowerInput.substring(startIdx);
        
        if (hostname.length() <= 0) {
            return;
        }
        
        if (hostname.endsWith(".") && !hostname.equals("www.") && hostname.length() > 1) {
            suggestions[idx++] = new StringBuffer().append(input).append("com").toString();
            suggestions[idx++] = new StringBuffer().append(input).append("net").toString();
            suggestions[idx++] = new StringBuffer().append(input).append("org").toString();
        }
        
        // Add from suggestions sets
        int count = addSuggestions(protocol, hostname, PageLoader.config.recent, idx, 0);
        if (PageLoader.config.entries != null && PageLoader.config.entries.size() > 0) {
            count = addSuggestions(protocol, hostname, PageLoader.config.entries, count, 1);
        }
        
        // Add the final entry quoting the input
        suggestions[count++] = new StringBuffer().append(StringTable.get(115)).append(" \"").append(input).append("\"").toString();
        
        idx = count;
        
        if (idx == 1) {
            return;
        }
        
        // Calculate visible range
        suggestionCount = idx - 1;
        scrollTotal = 0;
        int visibleLines = (bottomSpace + 1) / (lineHeight + 1);
        lastVisible = (visibleLines < suggestionCount) ? visibleLines : suggestionCount;
        suggestionAreaHeight = lastVisible * (lineHeight + 1) - 1;
        scrollable = lastVisible < suggestionCount;
        
        if (scrollable) {
            // A scrolling list is narrowed by the scrollbar width minus 2. The thumb starts one
            // row tall.
            suggestionWidth = areaTop - scrollbarWidth + 2;
            scrollbarHeight = lineHeight + 1;
            // scrollTotal grows until the step is positive. Example: box 59, thumb 12, 3 hidden
            // entries gives a step of 47 / 3 = 15. With 60 hidden entries, 47 / 60 is 0, so
            // scrollTotal becomes 2 and the step becomes 47 / 30 = 1.
            do {
                scrollTotal++;
                scrollbarStep = (suggestionAreaHeight - scrollbarHeight) / ((suggestionCount - lastVisible) / scrollTotal);
            }
            while (scrollbarStep <= 0);
        
            // The thumb grows to take up any pixels the steps leave unused. Example: 3 × 15 + 12 =
            // 57 < 59, so the thumb becomes 14 pixels tall.
            if ((suggestionCount - lastVisible) / scrollTotal * scrollbarStep + scrollbarHeight < suggestionAreaHeight) {
                scrollbarHeight += suggestionAreaHeight - ((suggestionCount - lastVisible) / scrollTotal * scrollbarStep + scrollbarHeight);
            }
        } else {
            suggestionWidth = areaTop;
        }
    }

    /**
     * Add suggestions from a vector
     */
    private int addSuggestions(String matchProtocol, String matchHostname, Vector suggestionVec, int startIdx, int pairMode) {
        if (suggestionVec == null) {
            return startIdx;
        }

        String[] protocols = new String[]{"http://", "https://", "ftp://", "smtp://"};
        // pairMode 0 visits each entry twice: even i reads its address and odd i its
        // alternateAddress. Example: 3 entries give 6 passes, and i = 5 reads the alternate of
        // entry 2.
        int maxCount = (pairMode == 0) ? suggestionVec.size() << 1 : suggestionVec.size();
        int idx = startIdx;
        
        for (int i = 0; i < maxCount; i++) {
            Account sug = (Account)suggestionVec.elementAt(pairMode == 0 ? i >> 1 : i);
            String url = (pairMode == 0 && (i & 1) != 0) ? sug.text : sug.url;
            
            if (url != null) {
                String lowerUrl = url.toLowerCase();
                if (lowerUrl.equals(".")) {
                    continue;
                }
                
                String urlProtocol = "";
                for (int j = 0; j < protocols.length; j++) {
                    if (lowerUrl.startsWith(protocols[j])) {
                        urlProtocol = protocols[j];
                    }
                }
                
                int protocolIdx = lowerUrl.indexOf("://");
                int startPos = (protocolIdx >= 0) ? protocolIdx + 3 : 0;
                String urlHostname = lowerUrl.substring(startPos);
                
                if (urlHostname.startsWith(matchHostname) || urlHostname.startsWith(new StringBuffer().append("www.").append(matchHostname).toString())) {
                    // The array grows by 20 whenever the next index would reach its end. This
                    // keeps a free slot for the quoted entry that buildSuggestions appends
                    // afterwards.
                    if (idx + 1 >= suggestions.length) {
                        String[] newArray = new String[idx + 20];
                        System.arraycopy(suggestions, 0, newArray, 0, idx);
                        suggestions = newArray;
                    }
                    
                    // When both sides carry a protocol, the protocols must be equal.
                    if (matchProtocol.length() <= 0 || urlProtocol.length() <= 0 || urlProtocol.equals(matchProtocol)) {
                        // Hosts equal to the typed host plus com, net or org, with or without a
                        // trailing slash, are skipped. These are the same forms the trailing-dot
                        // rule in buildSuggestions adds.
                        if (!urlHostname.equals(new StringBuffer().append(matchHostname).append("com").toString()) && 
                            !urlHostname.equals(new StringBuffer().append(matchHostname).append("com/").toString()) && 
                            !urlHostname.equals(new StringBuffer().append(matchHostname).append("net").toString()) && 
                            !urlHostname.equals(new StringBuffer().append(matchHostname).append("net/").toString()) && 
                            !urlHostname.equals(new StringBuffer().append(matchHostname).append("org").toString()) && 
                            !urlHostname.equals(new StringBuffer().append(matchHostname).append("org/").toString())) {
                            
                            boolean isDuplicate = false;
                            for (int k = 0; k < idx; k++) {
                                if (suggestions[k] != null && isSameSite(suggestions[k], url)) {
                                    isDuplicate = true;
                                    break;
                                }
                            }
                            
                            if (!isDuplicate) {
                                suggestions[idx++] = url;
                            }
                        }
                    }
                }
            }
        }
        
        return idx;
    }

    /**
     * Check if field is launching
     */
    final boolean isLaunching() {
        // Outside renderMode 1 this always reports false, whatever launching holds.
        if (Config.renderMode == 1) {
            return launching;
        }
        return false;
    }

    /**
     * Get caret position
     */
    final int getCaretPos() {
        return caretPos;
    }

    /**
     * Handle tap on field
     */
    public final boolean handleTap(int x, int y) {
        // The test uses strict bounds, so a tap on the box's border does not count.
        if (x > left && x < left + width && y > fieldY && y < fieldY + fieldHeight) {
            String str = text.toString();
            int totalWidth = 0;
            int caretIdx = -1;
            
            if (customFont != null) {
                // Character widths are added until the total passes the tap's offset from left.
                // The caret then goes after that character. Example: 6-pixel characters and a tap
                // at left + 14 reach 18 on the third character, giving caretIdx 3.
                for (int i = 0; i < str.length(); i++) {
                    totalWidth += customFont.charWidth(str.charAt(i));
                    if (totalWidth > x - left) {
                        caretIdx = i + 1;
                        break;
                    }
                }
            }
            else if (nativeFont != null) {
                for (int i = 0; i < str.length(); i++) {
                    totalWidth += nativeFont.charWidth(str.charAt(i));
                    if (totalWidth > x - left) {
                        caretIdx = i + 1;
                        break;
                    }
                }
            }
            
            // A tap past the end of the text puts the caret at the end.
            if (caretIdx == -1) {
                caretIdx = str.length();
            }
            
            // A tap while text is selected only drops the selection and puts the caret at the end.
            if (hasSelection) {
                hasSelection = false;
                caretPos = text.toString().length();
            }
            else {
                caretPos = caretIdx;
            }
            
            updateCaret();
            return true;
        }
        return false;
    }

    /**
     * Handle pointer released on the suggestion list
     */
    public final void handlePointerReleased(int x, int y) {
        // A tap inside the list picks a row. Example: top 100, lineHeight 11, y 125 and
        // scrollOffset 0 give 23 / 12 + 1 = entry 2. The highlight then moves through moveDown or
        // moveUp, so their window rules apply.
        if (THJava.touchScreen && x > left && x < left + suggestionWidth && y > top && y < top + suggestionAreaHeight) {
            int clickedIdx = (y - top - 2) / (lineHeight + 1) + scrollOffset + 1;
            if (clickedIdx >= suggestionIndex) {
                moveDown(clickedIdx - suggestionIndex);
            }
            else {
                moveUp(suggestionIndex - clickedIdx);
            }
        }
        else {
            // Releases outside the list, or on non-touch devices, issue command 92.
            THJava.instance.onCommand(92);
        }
    }

    /**
     * Pause field
     */
    final void pause() {
        // The 20 ms sleep gives run a chance to see the flag before the caller goes on.
        paused = true;
        Crypto.sleep(20);
    }

    /**
     * Resume field
     */
    final void resume() {
        paused = false;
    }

    /**
     * Check if two URLs are same site
     */
    public static boolean isSameSite(String url1, String url2) {
        // Null or empty addresses never match.
        if (url1 == null || url2 == null || url1.length() <= 0 || url2.length() <= 0) {
            return false;
        }
        
        String lower1 = url1.toLowerCase();
        String lower2 = url2.toLowerCase();
        
        int idx1 = lower1.indexOf("://");
        int start1 = (idx1 >= 0) ? idx1 + 3 : 0;
        String host1 = lower1.substring(start1);
        
        int idx2 = lower2.indexOf("://");
        int start2 = (idx2 >= 0) ? idx2 + 3 : 0;
        String host2 = lower2.substring(start2);
        
        if (host1.startsWith("www.")) {
            host1 = host1.substring(4);
        }
        if (host2.startsWith("www.")) {
            host2 = host2.substring(4);
        }
        
        if (host1.endsWith("/")) {
            host1 = host1.substring(0, host1.length() - 1);
        }
        if (host2.endsWith("/")) {
            host2 = host2.substring(0, host2.length() - 1);
        }
        
        return host1.equals(host2);
    }

    /**
     * Apply font to field
     */
    private void applyFont(int y, int h, Object fontObj) {
        // Keeps the canvas for game-action lookups in processKeyInput.
        canvas = THJava.instance.getGameCanvas();
        
        if (fontObj instanceof Codec) {
            customFont = (Codec)fontObj;
        }
        else if (fontObj instanceof Font) {
            nativeFont = (Font)fontObj;
        }
        
        // An object that is neither font type leaves both fonts null and fieldHeight at 0.
        if (customFont == null && nativeFont == null) {
            return;
        }
        
        if (customFont != null) {
            customFont.charWidth('w');
        }
        else if (nativeFont != null) {
            nativeFont.charWidth('w');
        }
        
        fieldY = y;
        // The field's mode is replaced by the active element's input mode when an element is
        // active.
        if (TextFieldItem.focused != null) {
            mode = TextFieldItem.focused.inputType;
        }
        
        if (Config.renderMode == 1 && (mode == 4 || mode == 5)) {
            fieldHeight = h;
        }
        else {
            if (THJava.fullScreenInput) {
                // Outside the fixed-height modes, full-screen entry shrinks the width to two
                // thirds. Example: 240 becomes 80 << 1 = 160.
                width = width / 3 << 1;
            }
            if (customFont != null) {
                // The box is 5 pixels taller than the font.
                fieldHeight = customFont.lineHeight() + 5;
            }
            else if (nativeFont != null) {
                fieldHeight = nativeFont.getHeight() + 5;
            }
        }
    }

    /**
     * Check if key is backspace/delete
     */
    private static boolean isBackspace(int keyCode) {
        // With alternate key codes, 27 also deletes.
        if (THJava.altKeyCodes && keyCode == 27) {
            return true;
        }
        // On paired keyboards -8 is not a delete. handleKeyPress treats it as FIRE.
        if (THJava.pairedKeyboard && keyCode == -8) {
            return false;
        }
        return keyCode == -8 || keyCode == 8;
    }

    /**
     * Update caret position and text width
     */
    private void updateCaret() {
        // Measures the text before the caret, using textSnapshot, which every edit refreshes
        // first.
        String str = textSnapshot.substring(0, caretPos);
        int len;
        
        // Mode 5 in renderMode 1 measures masked text, as drawText shows it. While a multi-tap
        // character is being cycled, the last character stays plain after len - 1 masked ones.
        if (Config.renderMode == 1 && mode == 5 && (len = str.length()) > 0) {
            if (!startNewChar) {
                char c = str.charAt(len - 1);
                String prefix = PageContext.mask(len - 1);
                str = new StringBuffer().append(prefix).append(c).toString();
            }
            else {
                str = PageContext.mask(len);
            }
        }
        
        if (customFont != null) {

            caretWidth = customFont.measure(str);
        }
        else if (nativeFont != null) {
            caretWidth = nativeFont.stringWidth(str);
        }
        
        cursorOffset = 1;
        // Once the text before the caret nearly fills the box, the text shifts left. Example:
        // width 100 and caretWidth 120 give cursorOffset 1 + (100 - 120 - 3) = -22, so the caret
        // is drawn 98 pixels in.
        if (caretWidth >= width - 3) {
            cursorOffset += width - caretWidth - 3;
        }
        
        // Commands are refreshed only while the buffer holds zero or one character, which covers
        // the change between empty and non-empty.
        if ((len = text.length()) == 0 || len == 1) {
            THJava.refreshMenu();
            if (THJava.altKeyCodes || THJava.pairedKeyboard) {
                THJava.instance.getGameCanvas().refresh();
            }
        }
    }

    /**
     * Process keyboard input
     */
    public final boolean processKeyInput(int keyCode) {
        boolean handled = false;
        int gameAction = -1;
        
        try {
            if (keyCode < 0) {
                gameAction = canvas.getGameAction(keyCode);
            }
            else {
                gameAction = keyCode;
            }
        }
        catch (IllegalArgumentException e) {}
        
        // Cleared on every key. Only the hand-off branch below sets it again.
        launching = false;

        // Backspace deletes a whole selection, or otherwise the character before the caret. Either
        // way the next press starts a fresh character.
        if (isBackspace(keyCode)) {
            // Backspace/Delete
            lastKey = keyCode;
            if (hasSelection) {
                deleteSelection();
            }
            else {
                if (text.length() > 0 && caretPos > 0) {
                    caretPos--;
                    text.deleteCharAt(caretPos);
                    textSnapshot = text.toString();
                }
                updateCaret();
            }
            startNewChar = true;
            handled = true;
        }
        else if ((THJava.pairedKeyboard || THJava.fullKeyboard) && keyCode == 128 || 
                 (!THJava.pairedKeyboard && !THJava.fullKeyboard) && keyCode == 42) {
            // Hand input over to the launcher thread
            launching = true;
            TextEditor.inputMode = (byte)(mode + 1);
            (new TextEditor()).start();
            handled = true;
        }
        else if ((keyCode >= 48 && keyCode <= 57 && !THJava.fullKeyboard) || 
                 (!THJava.pairedKeyboard && THJava.fullKeyboard && keyCode >= 32) || 
                 (THJava.pairedKeyboard && keyCode >= 32) || 
                 THJava.hashKeyInput && keyCode == 35) {
            // Number/character input
            if (hasSelection) {
                // A selection is removed before the new character goes in, so typing replaces it.
                deleteSelection();
            }
            
            int key = keyCode;
            char[] newChars = null;
            
            // At 2048 characters the press inserts nothing but is still reported as handled.
            if (text.length() + 1 <= 2048) {
                // The same key pressed again while startNewChar is false advances the cycle. Any
                // other key, or a press after the cycle ended, starts a new character.
                if (startNewChar || key != lastKey) {
                    startNewChar = true;
                    lastKey = key;
                    repeatCount = 0;
                }
                else {
                    repeatCount++;
                }
                
                // Paired keyboards without full-keyboard mode swap the '0' and space codes.
                if (THJava.pairedKeyboard && !THJava.fullKeyboard) {
                    if (key == 48) {
                        key = 32;
                    }
                    else if (key == 32) {
                        key = 48;
                    }
                }
                
                if (THJava.fullKeyboard) {
                    newChars = new char[]{(char)key};
                }
                else if (THJava.pairedKeyboard) {
                    // Uppercase ASCII is folded to lowercase by setting bit 0x20, for example 65
                    // becomes 97.
                    if (key >= 65 && key <= 90) {
                        key |= 32;
                    }
                    
                    // Each code maps to the characters it cycles through. Codes with a single
                    // character insert it directly, and unlisted codes insert themselves.
                    switch (key) {
                        case 49:
                            newChars = new char[]{'e', 'r'};
                            break;
                        case 50:
                            newChars = new char[]{'t', 'y'};
                            break;
                        case 51:
                            newChars = new char[]{'u', 'i'};
                            break;
                        case 52:
                            newChars = new char[]{'d', 'f'};
                            break;
                        case 53:
                            newChars = new char[]{'g', 'h'};
                            break;
                        case 54:
                            newChars = new char[]{'j', 'k'};
                            break;
                        case 55:
                            newChars = new char[]{'c', 'v'};
                            break;
                        case 56:
                            newChars = new char[]{'b', 'n'};
                            break;
                        case 57:
                            newChars = new char[]{'m'};
                            break;
                        case 97:
                        case 115:
                            newChars = new char[]{'a', 's'};
                            break;
                        case 98:
                        case 110:
                            newChars = new char[]{'8'};
                            break;
                        case 99:
                        case 118:
                            newChars = new char[]{'7'};
                            break;
                        case 100:
                        case 102:
                            newChars = new char[]{'4'};
                            break;
                        case 101:
                        case 114:
                            newChars = new char[]{'1'};
                            break;
                        case 103:
                        case 104:
                            newChars = new char[]{'5'};
                            break;
                        case 105:
                        case 117:
                            newChars = new char[]{'3'};
                            break;
                        case 106:
                        case 107:
                            newChars = new char[]{'6'};
                            break;
                        case 109:
                            newChars = new char[]{'9'};
                            break;
                        case 111:
                        case 112:
                            newChars = new char[]{'o', 'p'};
                            break;
                        case 113:
                        case 119:
                            newChars = new char[]{'q', 'w'};
                            break;
                        case 116:
                        case 121:
                            newChars = new char[]{'2'};
                            break;
                        case 120:
                        case 122:
                            newChars = new char[]{'z', 'x'};
                            break;
                        default:
                            newChars = new char[]{(char)key};
                            break;
                    }
                }
                else {
                    // Codes with no keypad table leave newChars null, so nothing is inserted.
                    switch (key) {
                        case 49:
                            newChars = punctuationKeys;
                            break;
                        case 50:
                            newChars = keysAbc2;
                            break;
                        case 51:
                            newChars = keysDef3;
                            break;
                        case 52:
                            newChars = keysGhi4;
                            break;
                        case 53:
                            newChars = keysJkl5;
                            break;
                        case 54:
                            newChars = keysMno6;
                            break;
                        case 55:
                            newChars = keysPqrs7;
                            break;
                        case 56:
                            newChars = keysTuv8;
                            break;
                        case 57:
                            newChars = keysWxyz9;
                            break;
                        case 48:
                            newChars = keysZero;
                            break;
                        case 35:
                            newChars = keysHash;
                            break;
                    }
                }
                
                if (newChars != null) {
                    // Wraps the cycle. Example: a fifth press of '2' reaches 4 on a 4-entry array
                    // and goes back to 'a' at 0.
                    if (repeatCount >= newChars.length) {
                        repeatCount -= newChars.length;
                    }
                    
                    // A new character is inserted at the caret and the caret moves past it. A
                    // repeat replaces the character just before the caret. Example: '2' pressed
                    // three times quickly gives 'a', then 'b', then 'c' in one position.
                    if (startNewChar) {
                        if (uppercaseMode && newChars[repeatCount] >= 97 && newChars[repeatCount] <= 122) {
                            text.insert(caretPos, (char)(newChars[repeatCount] - 32));
                        }
                        else {
                            text.insert(caretPos, newChars[repeatCount]);
                        }
                        caretPos++;
                    }
                    else {
                        if (uppercaseMode && newChars[repeatCount] >= 97 && newChars[repeatCount] <= 122) {
                            text.setCharAt(caretPos - 1, (char)(newChars[repeatCount] - 32));
                        }
                        else {
                            text.setCharAt(caretPos - 1, newChars[repeatCount]);
                        }
                    }
                    
                    textSnapshot = text.toString();
                    lastKeyTime = Crypto.now();
                    
                    // Single-entry tables end the cycle at once, so pressing the key again adds
                    // another character.
                    if (newChars.length <= 1) {
                        startNewChar = true;
                    }
                    else {
                        startNewChar = false;
                    }
                    
                    updateCaret();
                }
            }
            
            handled = true;
        }
        else if (gameAction == 2) {
            // Left arrow
            if (caretPos > 0 || hasSelection) {
                // With a selection, LEFT jumps to its start. Otherwise it moves one place left.
                caretPos = hasSelection ? selStart : caretPos - 1;
                updateCaret();
            }
            startNewChar = true;
            handled = true;
        }
        else if (gameAction == 5) {
            // Right arrow
            if (caretPos < text.length() || hasSelection) {
                // With a selection, RIGHT jumps to its end. While a character is still cycling the
                // caret already sits after it, so RIGHT only ends the cycle.
                caretPos = hasSelection ? (selStart + selLength) : (startNewChar ? caretPos + 1 : caretPos);
                updateCaret();
            }
            startNewChar = true;
            handled = true;
        }
        else if (THJava.fullScreenInput && !THJava.searchMatched) {
            // System keys
            if (gameAction == 8 || 
                ((THJava.pairedKeyboard || THJava.fullKeyboard) && keyCode == 10) || 
                (THJava.altKeyCodes && keyCode == -5) || 
                (THJava.pairedKeyboard && keyCode == -8)) {
                handled = true;
            }
        }
        
        if (handled) {
            // Every handled key ends the selection, including arrow moves that used it to place
            // the caret.
            hasSelection = false;
        }
        
        return handled;
    }

    /**
     * Thread run method - handles caret blinking
     */
    public final void run() {
        try {
            // Private lock used only for a timed 50 ms wait. Nothing else notifies it.
            Object lock = new Object();
            while (!stopped) {
                long currentTime = Crypto.now();
                
                // Blink caret
                if (lastBlinkTime + blinkInterval < currentTime) {
                    // The caret flips every 500 ms, independently of key presses.
                    caretVisible = !caretVisible;
                    lastBlinkTime = currentTime;
                }
                
                // Reset character state on timeout
                if (!startNewChar && lastKeyTime + keyTimeout < currentTime) {
                    startNewChar = true;
                }
                
                boolean canPaint = false;
                // Repaints are requested only when the system monitor is idle, the canvas is shown
                // and the field is full screen, touch, or THJava.keepRepainting is set.
                if (!SystemMonitor.isBusy() && THJava.instance.getGameCanvas().isShown()) {
                    if (THJava.fullScreenInput || THJava.touchScreen || THJava.keepRepainting) {
                        canPaint = true;
                    }
                }
                
                if (canPaint && !paused) {
                    THJava.repaintAndFlush();
                }
                
                synchronized (lock) {
                    try {
                        lock.wait(50L);
                    }
                    catch (Exception e) {}
                }
            }
        }
        catch (OutOfMemoryError oom) {
            // Running out of memory ends the loop after an alert.
            THJava.ensureMemory(THJava.memoryThreshold, null);
        }
    }

    /**
     * Draw text on screen
     */
    private void drawText(Graphics g) {
        // Launcher-driven full-screen entry draws nothing here.
        if (!THJava.inlineInput && THJava.fullScreenInput) {
            return;
        }
        // Fixed-height modes 4 and 5 in renderMode 1 get a plain framed box. Other modes add two
        // shaded lines on the right edge.
        if (Config.renderMode == 1 && (mode == 4 || mode == 5)) {
            // Simple rectangle for these modes
            g.setColor(16777215);
            g.fillRect(left - 1, fieldY, width, fieldHeight);
            g.setColor(0);
            g.drawRect(left - 1, fieldY, width, fieldHeight);
        }
        else {
            // 3D-like border
            g.setColor(12632256);
            g.drawLine(left + width + 1, fieldY + 2, left + width + 1, fieldY + 2 + fieldHeight);
            g.setColor(8421504);
            g.drawLine(left + width, fieldY + 1, left + width, fieldY + 1 + fieldHeight);
            g.setColor(16777215);
            g.fillRect(left - 1, fieldY, width, fieldHeight);
            g.setColor(0);
            g.drawRect(left - 1, fieldY, width, fieldHeight);
        }
        
        // Full-screen entry may draw a banner or screen-switch hints above the field.
        if (THJava.fullScreenInput) {
            int charHeight = 0;
            if (customFont != null) {
                charHeight = customFont.lineHeight();
            }
            else if (nativeFont != null) {
                charHeight = nativeFont.getHeight();
            }
            
            int oldColor = PageLoader.graphics.getColor();
            
            if (THJava.searchBoxVisible) {
                // Overlay banner above the field
                g.setColor(0);
                g.fillRect(0, fieldY - charHeight - 1, THJava.instance.getGameCanvas().getViewWidth(), 1);
                g.setColor(8355711);
                g.fillRect(0, fieldY - charHeight, THJava.instance.getGameCanvas().getViewWidth(), 2);
                g.setColor(16775628);
                g.fillRect(0, fieldY - charHeight, THJava.instance.getGameCanvas().getViewWidth(), charHeight);
                g.setColor(16711680);
                
                if (customFont != null) {
                    int screenWidth = THJava.instance.getGameCanvas().getViewWidth();
                    THJava.instance.getGameCanvas().getViewHeight();
                    String bannerText = StringTable.get(164);
                    int textWidth = AppState.defaultFont.stringWidth(bannerText);
                    
                    // A banner too wide to fit halves left down to 0. This changes the field's own
                    // left, which later drawing and tap tests use. It then drops characters until
                    // the text fits and swaps the last three for "...".
                    if (textWidth + left > screenWidth) {
                        while (left > 0) {
                            left /= 2;
                        }
                        while (textWidth > screenWidth) {
                            bannerText = bannerText.substring(0, bannerText.length() - 1);
                            textWidth = AppState.defaultFont.stringWidth(bannerText);
                        }
                        if (bannerText.length() > 3) {
                            bannerText = bannerText.substring(0, bannerText.length() - 3);
                            bannerText = new StringBuffer().append(bannerText).append("...").toString();
                            textWidth = AppState.defaultFont.stringWidth(bannerText);
                        }
                    }
                    
                    // The banner is centred in the view, offset by left.
                    int paddingX = left + Math.abs((screenWidth - textWidth) / 2);
                    int paddingY = fieldY - charHeight + customFont.ascent();
                    customFont.draw(g, new StringBuffer().append(bannerText).append("").toString(), paddingX, paddingY);
                }
                else if (nativeFont != null) {
                    g.setFont(nativeFont);
                    g.drawString(StringTable.get(164), left - 2 + 80, fieldY - charHeight, 20);
                }
            }
            else if (THJava.searchMatched && THJava.instance.searchResults.size() > 1) {
                // Hints for the screen switch keys
                g.setColor(255);
                if (customFont != null) {
                    int fieldYPos = fieldY;
                    int spacing = (THJava.instance.getGameCanvas().getViewHeight() - fieldYPos) / 4;
                    // Hints for the '2' and '8' keys, which handleKeyPress uses to switch screens.
                    customFont.draw(g, new StringBuffer().append("2 ").append(StringTable.get(253)).toString(), width + width / 12, fieldYPos + spacing - 1);
                    customFont.draw(g, new StringBuffer().append("8 ").append(StringTable.get(254)).toString(), width + width / 12, fieldYPos + spacing + customFont.ascent() - 2);
                }
                else {
                    g.setFont(nativeFont);
                    g.drawString(new StringBuffer().append("2 ").append(StringTable.get(253)).toString(), width + width / 5, fieldY - 4, 20);
                    g.drawString(new StringBuffer().append("8 ").append(StringTable.get(254)).toString(), width + width / 5, fieldY + charHeight - 4, 20);
                }
            }
            
            PageLoader.graphics.setColor(oldColor);
        }

        // Draw input text
        String str = text.toString();
        // State is copied once so a single frame uses one consistent set of values even if run
        // changes them during drawing.
        boolean localStartNewChar = startNewChar;
        boolean localCaretVisible = caretVisible;
        boolean localHasSelection = hasSelection;
        int localCaretWidth = caretWidth;
        int localCaretPos = caretPos;
        int currentCursorOffset = cursorOffset;
        int localSelStart = selStart;
        int localSelLength = selLength;
        
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        
        try {
            int len;
            // Same masking as updateCaret, so the drawn text and the measured caret width agree.
            if (Config.renderMode == 1 && mode == 5 && (len = str.length()) > 0) {
                if (!localStartNewChar) {
                    char c = str.charAt(len - 1);
                    String prefix = PageContext.mask(len - 1);
                    str = new StringBuffer().append(prefix).append(c).toString();
                }
                else {
                    str = PageContext.mask(len);
                }
            }
            
            g.setColor(0);
            g.setClip(left, fieldY, width, fieldHeight);
            // A selection draws the text from its start. Otherwise the text uses the caret-driven
            // shift.
            int cursorShift = localHasSelection ? 1 : currentCursorOffset;
            
            if (customFont != null) {
                // Centres the text vertically. Subtraction binds tighter than >>, so a 17-pixel
                // box with a 12-pixel font gives an offset of 2, plus the ascent for the custom
                // font's baseline.
                customFont.draw(g, str, left + cursorShift, fieldY + (fieldHeight - customFont.lineHeight() >> 1) + customFont.ascent());
            }
            if (nativeFont != null) {
                g.setFont(nativeFont);
                g.drawString(str, left + cursorShift, fieldY + (fieldHeight - nativeFont.getHeight() >> 1), 20);
            }
            
            if (!SystemMonitor.isBusy()) {
                if (localStartNewChar && !localHasSelection) {
                    // The caret is drawn only when no character is cycling and nothing is
                    // selected. It is hidden in the blink-off phase and while full-screen screen
                    // switching is active.
                    if (localStartNewChar && localCaretVisible && (!THJava.fullScreenInput || !THJava.searchMatched)) {
                        g.drawLine(localCaretWidth + left + cursorShift, fieldY, localCaretWidth + left + cursorShift, fieldY + fieldHeight);
                    }
                }
                else {
                    if (localHasSelection) {
                        if (customFont != null) {
                            // A selection is measured back from the end of the text. This fits
                            // selections that run to the end, as the constructor and
                            // applySuggestion make.
                            localCaretWidth = customFont.measure(Codec.encode(str));
                        }
                        else if (nativeFont != null) {
                            localCaretWidth = nativeFont.stringWidth(str);
                        }
                    }
                    else {
                        if (!localStartNewChar) {
                            // A cycling character is shown as a one-character highlight just
                            // before the caret.
                            localSelStart = localCaretPos - 1;
                            localSelLength = 1;
                        }
                    }
                    
                    // Ranges that fall outside the drawn text are not highlighted.
                    if (localSelStart + localSelLength <= str.length()) {
                        String selectedStr = str.substring(localSelStart, localSelStart + localSelLength);
                        int selectedWidth = 0;
                        
                        if (customFont != null) {
                            selectedWidth = customFont.measure(Codec.encode(selectedStr));
                        }
                        else if (nativeFont != null) {
                            selectedWidth = nativeFont.stringWidth(selectedStr);
                        }
                        
                        g.setColor(3238597);
                        g.fillRect(localCaretWidth - selectedWidth + left + cursorShift, fieldY + 1, selectedWidth, fieldHeight - 2);
                        g.setColor(16777215);
                        
                        if (customFont != null) {
                            customFont.draw(g, selectedStr, localCaretWidth - selectedWidth + left + cursorShift, fieldY + (fieldHeight - customFont.lineHeight() >> 1) + customFont.ascent());
                        }
                        else if (nativeFont != null) {
                            g.drawString(selectedStr, localCaretWidth - selectedWidth + left + cursorShift, fieldY + (fieldHeight - nativeFont.getHeight() >> 1), 20);
                        }
                        
                        g.setColor(0);
                    }
                }
            }
        }
        finally {
            // Restores the caller's clip even if drawing throws.
            g.setClip(clipX, clipY, clipW, clipH);
        }
    }

    /**
     * Reset field text and position caret
     */
    final void resetText(String str) {
        // Cuts the text to the 2048-character limit, replaces the buffer, puts the caret at the
        // end and drops any selection.
        if (str.length() > 2048) {
            str = str.substring(0, 2048);
        }
        
        text.delete(0, text.length());
        text.append(str);
        textSnapshot = text.toString();
        caretPos = textSnapshot.length();
        updateCaret();
        hasSelection = false;
        selStart = -1;
    }

    /**
     * Select a range of text
     */
    final void selectRange(int start, int length) {
        // Ranges outside the text are ignored. The caret does not move.
        if (start >= 0 && start + length <= text.length()) {
            selStart = start;
            selLength = length;
            hasSelection = true;
        }
    }

    /**
     * Delete current selection
     */
    private void deleteSelection() {
        if (selStart >= 0 && selStart + selLength <= text.length()) {
            text.delete(selStart, selStart + selLength);
            textSnapshot = text.toString();
            caretPos = textSnapshot.length();
            updateCaret();
            hasSelection = false;
            selStart = -1;
        }
    }
}
