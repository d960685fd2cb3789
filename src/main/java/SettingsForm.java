/*
 * Builds an in-page form on a LayoutHost, either for the reader's global settings (mode 0) or for
 * editing an entry or folder (modes 1 to 5), and applies the result when the user confirms. show
 * opens the form through applyAndClose. That call creates the host, runs layoutItems to stack
 * labels, lists, checkboxes, buttons and text fields from top to bottom, and focuses the first
 * item. requestClose sets finishRequested and calls applyAndClose again, which restores the
 * earlier page, scroll bars and split mode and sends any queued commands. While the form is open,
 * each control reports to handleEvent. In mode 0, handleEvent only records choices in values; on
 * confirm it copies them into Settings, Config and PageLoader and gathers protocol lines. mode,
 * current and pendingText are static, so a newly built form overwrites what an earlier one set in
 * them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class SettingsForm implements ScreenListener {
  /**
   * Host that holds the form page and its items. It is created in the build branch of
   * applyAndClose and set to null in teardown. Every add method returns 0 while the host or its
   * container is missing.
   */
  LayoutHost context;
  /**
   * Static, so constructing another form changes the mode seen by one still on screen. 0 lays out
   * the settings rows; 1 to 5 lay out the entry and folder forms.
   */
  static int mode;
  /**
   * Set only around the AccountUtil.store calls on the mode 3 confirm path.
   */
  boolean inProgress;
  /**
   * Set false by the constructor and read only on the mode 1 confirm path. When it is true, a
   * same-name bookmark is overwritten in place instead of being checked for a clash.
   */
  boolean replacing;
  /**
   * Flipped between 0 and 1 by any checkbox outside mode 0. In mode 3, a value of 1 makes confirm
   * also store the entry with the bookmarks.
   */
  private byte toggleState = 0;
  /**
   * Set in the build branch of applyAndClose and cleared in teardown. Mode 4 and 5 confirms read
   * the edited entry through it.
   */
  static SettingsForm current = null;
  /**
   * Set only when mode 0 is confirmed, so the orientation switch at close runs after a confirm and
   * not after a cancel.
   */
  private boolean loaded = false;
  /**
   * Protocol lines gathered on confirm and sent once at close, then reset to null. layoutItems
   * sets it to an empty string in mode 0 so that appending to it cannot produce the text "null"
   * from string concatenation.
   */
  static String pendingText = null;
  // Setting values edited on the form, copied back to Settings when confirmed
  private byte[] values = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
  /**
   * Server text typed in mode 0. While it stays empty, confirm skips the server change.
   */
  private String pendingInput = "";
  /**
   * When set, teardown in the browse panel flushes the request queue and skips recomputing the
   * restored page height.
   */
  boolean refreshNeeded = false;
  /**
   * When set, teardown runs inside beginLayout/endLayout and, outside the browse panel, lays out
   * the restored page again.
   */
  boolean layoutPending = false;
  /**
   * Picks the branch in applyAndClose: false builds the form and true tears it down. Teardown
   * clears it again so the next show builds afresh.
   */
  private boolean finishRequested;
  /**
   * Position in favorites of the bookmark being edited in mode 1. Confirm uses it to tell a save
   * of that same bookmark from a clash with a different bookmark of the same name.
   */
  private int selectedIndex = 0;

  /**
   * Only records the mode and resets flags. Nothing is laid out until show runs applyAndClose.
   */
  public SettingsForm(int formMode) {
    mode = formMode;
    this.replacing = false;
    this.finishRequested = false;
    this.inProgress = false;
  }

  /**
   * y is the running top edge. Each add method returns the height it used, and the next row starts
   * below it plus a gap. In mode 0, every row pairs a label with a control to its right and
   * advances by the taller of the two. The value each control starts on is also copied into
   * values, so a control the user never touches confirms its current setting unchanged.
   */
  private void layoutItems() {
    try {
      if (this.context.getContainer() == null) {
        return;
      }

      // Rows begin under the header. Each item is placed 12 pixels below the running y, leaving a
      // margin above it.
      int y = DisplayInfo.headerHeight;
      int pageWidth = THJava.instance.getGameCanvas().pageWidth;
      Font font = DisplayConstants.getFont(0);

      if (mode == 0) {
        pendingText = "";
        int x = 4;
        // Both columns use the wider of two label widths so the lists line up. Example: widths 50
        // and 60 on a page 176 wide give 176 - 120 - 4 = 52, which is at least 12, so the column
        // grows to 66 and lists start at x 70. On a narrower page the column keeps its width and x
        // moves to 5.
        int columnWidth = Math.max(font.stringWidth(StringTable.get(11)),
            font.stringWidth(StringTable.get(43)));
        if (pageWidth - (columnWidth << 1) - 4 < 12) {
          x++;
        } else {
          columnWidth += 6;
        }

        int rowHeight = font.getHeight() + 2;
        int zoomHeight;
        // The branches differ only in the label flags and the list's listen byte. With a file
        // connection and the panel open, the label gets 131074 and the list gets listen 0, so the
        // list is shown but not wired to handleEvent. Otherwise the label gets plain 2 and the
        // list listens.
        if (THJava.fitToWidth) {
          if (THJava.hasFileConnection && THJava.panelOpen) {
            // The list starts on fontSize - 1, so fontSize 1 selects the first of the seven
            // labels. The final byte 0 is the id that handleEvent uses to route changes to
            // values[0].
            zoomHeight = Math.max(
                addEditItem(4, y + 12, pageWidth - 8, StringTable.get(11), "", 131074),
                addListItem(x + columnWidth, y + 12, columnWidth, rowHeight,
                    new String[]{ StringTable.get(12), StringTable.get(95), StringTable.get(16),
                        StringTable.get(13), StringTable.get(14), StringTable.get(15), StringTable.get(17) },
                    (short) (Settings.fontSize - 1), (byte) 0, (byte) 0));
          } else {
            zoomHeight = Math.max(
                addEditItem(4, y + 12, pageWidth - 8, StringTable.get(11), "", 2),
                addListItem(x + columnWidth, y + 12, columnWidth, rowHeight,
                    new String[]{ StringTable.get(12), StringTable.get(95), StringTable.get(16),
                        StringTable.get(13), StringTable.get(14), StringTable.get(15), StringTable.get(17) },
                    (short) (Settings.fontSize - 1), (byte) 1, (byte) 0));
          }
        } else if (THJava.hasFileConnection && THJava.panelOpen) {
          zoomHeight = Math.max(
              addEditItem(4, y + 12, pageWidth - 8, StringTable.get(11), "", 131074),
              addListItem(x + columnWidth, y + 12, columnWidth, rowHeight,
                  new String[]{ StringTable.get(12), StringTable.get(95), StringTable.get(16),
                      StringTable.get(13), StringTable.get(14), StringTable.get(15), StringTable.get(17) },
                  (short) (Settings.fontSize - 1), (byte) 0, (byte) 0));
        } else {
          zoomHeight = Math.max(
              addEditItem(4, y + 12, pageWidth - 8, StringTable.get(11), "", 2),
              addListItem(x + columnWidth, y + 12, columnWidth, rowHeight,
                  new String[]{ StringTable.get(12), StringTable.get(95), StringTable.get(16),
                      StringTable.get(13), StringTable.get(14), StringTable.get(15), StringTable.get(17) },
                  (short) (Settings.fontSize - 1), (byte) 1, (byte) 0));
        }

        // Seeds values[0] with the current zoom index, so confirm finds no change unless the list
        // was moved.
        this.values[0] = (byte) (Settings.fontSize - 1);
        // Each row advances by its own height plus a 10 pixel gap.
        y += zoomHeight + 10;

        // Maps the stored quality to a list position: quality 1 to 3 become indexes 0 to 2, and
        // quality 0 becomes index 3, the last entry. handleEvent reverses this by turning index 3
        // back into 0.
        int qualityIndex = Settings.imageQuality > 0 ? Settings.imageQuality - 1 : 3;
        int qualityHeight;
        if (THJava.hasFileConnection && THJava.panelOpen) {
          qualityHeight = Math.max(
              addEditItem(4, y + 12, pageWidth - 8, StringTable.get(43), "", 131074),
              addListItem(x + columnWidth, y + 12, columnWidth, zoomHeight,
                  new String[]{ StringTable.get(96), StringTable.get(95), StringTable.get(97), StringTable.get(185) },
                  (short) qualityIndex, (byte) 0, (byte) 1));
        } else {
          qualityHeight = Math.max(
              addEditItem(4, y + 12, pageWidth - 8, StringTable.get(43), "", 2),
              addListItem(x + columnWidth, y + 12, columnWidth, zoomHeight,
                  new String[]{ StringTable.get(96), StringTable.get(95), StringTable.get(97), StringTable.get(185) },
                  (short) qualityIndex, (byte) 1, (byte) 1));
        }

        // values[1] holds the raw quality, not the list index, because confirm compares it
        // directly with Settings.imageQuality.
        this.values[1] = Settings.imageQuality;
        y += qualityHeight + 10;

        int mediaHeight;
        // Unlike the other rows, this list listens only when THJava.supportsMpeg4 is set and the
        // file connection panel is not both present and open.
        if (THJava.supportsMpeg4 && (!THJava.hasFileConnection || !THJava.panelOpen)) {
          // The list runs opposite to mediaLevel: index = 2 - (mediaLevel - 1). So mediaLevel 1
          // shows index 2 and mediaLevel 3 shows index 0.
          mediaHeight = Math.max(
              addEditItem(4, y + 12, pageWidth - 8, StringTable.get(44), "", 2),
              addListItem(x + columnWidth, y + 12, columnWidth, qualityHeight,
                  new String[]{ StringTable.get(96), StringTable.get(95), StringTable.get(97) },
                  (short) (2 - (Settings.mediaLevel - 1)), (byte) 1, (byte) 2));
        } else {
          mediaHeight = Math.max(
              addEditItem(4, y + 12, pageWidth - 8, StringTable.get(44), "", 131074),
              addListItem(x + columnWidth, y + 12, columnWidth, qualityHeight,
                  new String[]{ StringTable.get(96), StringTable.get(95), StringTable.get(97) },
                  (short) (2 - (Settings.mediaLevel - 1)), (byte) 0, (byte) 2));
        }

        // values[3] holds mediaLevel - 1 (0 to 2), the same scale that handleEvent writes as 2 -
        // selectedIndex.
        this.values[3] = (byte) (Settings.mediaLevel - 1);
        y += mediaHeight + 10;

        int modeHeight;
        if (THJava.hasFileConnection && THJava.panelOpen) {
          modeHeight = Math.max(
              addEditItem(4, y + 12, pageWidth - 8, StringTable.get(176), "", 131074),
              addListItem(x + columnWidth, y + 12, columnWidth, mediaHeight,
                  new String[]{ StringTable.get(186), StringTable.get(187) },
                  (short) Settings.contentMode, (byte) 0, (byte) 3));
        } else {
          modeHeight = Math.max(
              addEditItem(4, y + 12, pageWidth - 8, StringTable.get(176), "", 2),
              addListItem(x + columnWidth, y + 12, columnWidth, mediaHeight,
                  new String[]{ StringTable.get(186), StringTable.get(187) },
                  (short) Settings.contentMode, (byte) 1, (byte) 3));
        }

        this.values[9] = Settings.contentMode;
        // A 14 pixel gap separates the list rows from the checkbox rows below them.
        y += modeHeight + 14;

        int toggleHeight;
        if (THJava.hasFileConnection && THJava.panelOpen) {
          // The box starts ticked when useHttps is 1. Its key string "https" is what handleEvent
          // matches in order to flip values[2].
          toggleHeight = addToggleItem(y + 10, Settings.useHttps == 1, "https", (byte) 0, StringTable.get(32));
        } else {
          toggleHeight = addToggleItem(y + 10, Settings.useHttps == 1, "https", (byte) 1, StringTable.get(32));
        }

        this.values[2] = Settings.useHttps;
        y += toggleHeight + 10;

        // This box always listens, whatever the panel state.
        toggleHeight = addToggleItem(y + 10, Config.renderMode == 1, "iedit", (byte) 1, StringTable.get(188));
        this.values[8] = Config.renderMode;
        y += toggleHeight + 10;

        // Starts unticked. The label reflects whether applyAndClose captured a split mode into
        // PageLoader.pendingFlags just before layout.
        toggleHeight = addToggleItem(y + 10, false, "split", (byte) 1,
            PageLoader.pendingFlags == 0 ? StringTable.get(38) : StringTable.get(37));
        // values[4] holds the split flags captured at open. handleEvent swaps them between 0 and
        // 2.
        this.values[4] = PageLoader.pendingFlags;
        y += toggleHeight + 10;

        if (THJava.hasFileConnection && THJava.panelOpen) {
          // Starts unticked. The label depends on whether homePage equals StringTable entry 104,
          // the same test that seeds values[5].
          toggleHeight = addToggleItem(y + 10, false, "mdlayout", (byte) 0,
              StringTable.get(104).equals(Settings.homePage) ? StringTable.get(138) : StringTable.get(139));
        } else {
          toggleHeight = addToggleItem(y + 10, false, "mdlayout", (byte) 1,
              StringTable.get(104).equals(Settings.homePage) ? StringTable.get(138) : StringTable.get(139));
        }

        this.values[5] = (byte) (StringTable.get(104).equals(Settings.homePage) ? 1 : 0);
        y += toggleHeight + 10;

        if (THJava.hasFileConnection && THJava.panelOpen) {
          // The label compares the canvas width with its height, while values[6] is seeded from
          // Settings.landscape. Teardown compares values[6] with Settings.landscape to decide
          // whether to switch orientation.
          toggleHeight = addToggleItem(y + 10, false, "lsorient", (byte) 0,
              THJava.instance.getGameCanvas().screenWidth() > THJava.instance.getGameCanvas().screenHeight()
                  ? StringTable.get(35) : StringTable.get(34));
        } else {
          toggleHeight = addToggleItem(y + 10, false, "lsorient", (byte) 1,
              THJava.instance.getGameCanvas().screenWidth() > THJava.instance.getGameCanvas().screenHeight()
                  ? StringTable.get(35) : StringTable.get(34));
        }

        this.values[6] = (byte) (Settings.landscape ? 1 : 0);
        y += toggleHeight + 10;

        if (THJava.hasFileConnection && THJava.panelOpen) {
          // Buttons are sized to the label width plus 6 and the font height plus 8. handleEvent
          // tells them apart by comparing their key with these same labels.
          y += addCommandItem(y + 12, font.stringWidth(StringTable.get(257)) + 6, font.getHeight() + 8,
              StringTable.get(257), (byte) 0);
        } else {
          y += addCommandItem(y + 12, font.stringWidth(StringTable.get(257)) + 6, font.getHeight() + 8,
              StringTable.get(257), (byte) 1);
        }

        y += 12;
        if (THJava.hasFileConnection && THJava.panelOpen) {
          y += addCommandItem(y + 12, font.stringWidth(StringTable.get(169)) + 6, font.getHeight() + 8,
              StringTable.get(169), (byte) 0);
        } else {
          y += addCommandItem(y + 12, font.stringWidth(StringTable.get(169)) + 6, font.getHeight() + 8,
              StringTable.get(169), (byte) 1);
        }

        y += 12;
        // The device button appears only when more than one device record exists. Its row also
        // gets its own trailing gap.
        if (Config.devices.size() > 1) {
          y += addCommandItem(y + 12, font.stringWidth(StringTable.get(181)) + 6, font.getHeight() + 8,
              StringTable.get(181), (byte) 1);
          y += 12;
        }

        // Whether this button listens depends on panelOpen alone, not on the file connection test
        // used above.
        if (THJava.panelOpen) {
          y += addCommandItem(y + 12, font.stringWidth(StringTable.get(237)) + 6, font.getHeight() + 8,
              StringTable.get(237), (byte) 0);
        } else {
          y += addCommandItem(y + 12, font.stringWidth(StringTable.get(237)) + 6, font.getHeight() + 8,
              StringTable.get(237), (byte) 1);
        }

        y += 12;
        y += addCommandItem(y + 12, font.stringWidth(StringTable.get(283)) + 6, font.getHeight() + 8,
            StringTable.get(283), (byte) 1);

        y += 12;
        // Adds one line of slack at the end. The page is only ever grown to fit the content, never
        // shrunk.
        y += DisplayConstants.lineHeight + 2;
        if (this.context.getPage().pageHeight < y) {
          this.context.getPage().setContentHeight(y);
        }

      } else {
        // A mode outside 0 to 5, or a host without an entry, leaves the page without items;
        // finishLayout still runs in finally.
        if (mode != 1 && mode != 2 && mode != 3 && 4 != mode && 5 != mode
            || this.context == null || this.context.entry == null) {
          return;
        }

        // Width used to indent the address label beside the bookmark icon in modes 2 and 3.
        int iconWidth = THJava.instance.getGameCanvas().bookmarkIcon.getWidth();
        Account existing = null;
        // In modes 1 and 4, when the selected item has a folder, the matching favorite is looked
        // up by title and folder. Its stored name then prefills the entry.
        if ((mode == 1 || mode == 4) && EditableItem.selected != null && EditableItem.selected.folder != null) {
          existing = AccountUtil.find(PageLoader.config.favorites, EditableItem.selected.title,
              EditableItem.selected.folder);
        }

        if (mode == 1 && existing != null) {
          this.selectedIndex = PageLoader.config.favorites.indexOf(existing);
        }

        // Modes 4 and 5 show no icon. The other modes decode the entry's own icon or fall back to
        // the canvas default, and add its height plus 8 to y.
        if (4 != mode && 5 != mode) {
          Image image;
          if (this.context.entry.icon != null) {
            image = ImageItem.decode(this.context.entry.icon);
          } else {
            image = THJava.instance.getGameCanvas().defaultIcon;
          }

          if (image != null) {
            y += this.addImageItem(y + 4, image) + 8;
          }
        }

        String text = "";
        if (existing != null) {
          this.context.entry.name = existing.name;
        }

        // The shown name is the entry name, except in mode 5, where the selected item's title
        // replaces it and is also written back into the entry.
        if (this.context.entry.name != null) {
          text = this.context.entry.name = 5 == mode && EditableItem.selected != null
              ? EditableItem.selected.title : this.context.entry.name;
        }

        if (text != null) {
          // The label text depends on the mode (177 for mode 1, 190 for folder modes, 189
          // otherwise). The editable name field goes 2 pixels under the label's bottom.
          int labelBottom = y + this.addEditItem(4, y + 2, pageWidth - 8,
              mode == 1 ? StringTable.get(177)
                  : 4 != mode && 5 != mode ? StringTable.get(189) : StringTable.get(190),
              "", 2);
          y = labelBottom + (this.addTextItem(labelBottom + 2, false, text) + 8);
        }

        if (4 != mode && 5 != mode) {
          int bottom;
          // Modes 2 and 3 draw the bookmark icon to the left of the address label and advance by
          // the taller of the two. The other modes use a label almost the full page width.
          if (mode != 2 && mode != 3) {
            bottom = y + this.addEditItem(4, y + 2, pageWidth - 4, StringTable.get(178), "", 2);
          } else {
            int iconHeight = this.addImageItem(y + 2, THJava.instance.getGameCanvas().bookmarkIcon);
            bottom = y + Math.max(this.addEditItem(iconWidth + 8, y + 2, pageWidth - (iconWidth + 10),
                StringTable.get(191), "", 2), iconHeight);
          }

          // In the browse panel, the selected item's address takes precedence over the entry's own
          // url.
          if (THJava.inBrowsePanel && EditableItem.selected != null) {
            text = EditableItem.selected.url;
          } else if (this.context.entry.url != null) {
            text = this.context.entry.url;
          }

          if (text != null) {
            bottom += this.addTextItem(bottom + 2, true, text) + 8;
          }

          // The info block is skipped only in the browse panel when nothing is selected.
          if (!THJava.inBrowsePanel || EditableItem.selected != null) {
            // With a non-empty address, mode 1 shows a prefix and the entry timestamp in format 1.
            // The other modes show a prefix, the timestamp in format 3 and a trailing string.
            if (text != null && !"".equals(text)) {
              if (mode == 1) {
                text = StringTable.get(192)
                    + Crypto.formatDate(this.context.entry.timestamp, 1);
              } else {
                text = StringTable.get(193)
                    + Crypto.formatDate(this.context.entry.timestamp, 3)
                    + " "
                    + StringTable.get(250);
              }
            }

            Font smallFont = DisplayConstants.smallFont;
            // The text is wrapped to the page width less 10 in the small font, and each wrapped
            // line becomes its own label 4 pixels below the last.
            Vector lines = Crypto.wrapText(text,
                THJava.instance.getGameCanvas().pageWidth - 10, smallFont, null);

            for (int i = 0; i < lines.size(); ++i) {
              bottom += this.addEditItem(5, bottom + 4, pageWidth - 2,
                  (String) lines.elementAt(i), "", 2);
            }

            bottom += 8;
          }

          if (mode == 1) {
            // folderChoices holds every folder name followed by one extra entry, StringTable 159,
            // for no folder. With 3 folders the array has 4 entries, and index 3 is that extra
            // entry.
            int folderCount = PageLoader.config.folders.size();
            // Cleared first, so a bookmark without a folder, or with one not in the list, confirms
            // into an empty group.
            Config.selectedGroup = "";
            String folderLabel = THJava.inBrowsePanel && EditableItem.selected != null
                && EditableItem.selected.kind == 0 ? StringTable.get(123) : StringTable.get(236);
            int labelWidth = font.stringWidth(folderLabel) + 6;
            int choiceHeight = font.getHeight() + 2;
            int choiceWidth = font.stringWidth(StringTable.get(159)) + choiceHeight + 4;
            Settings.folderChoices = new String[folderCount + 1];

            int i;
            for (i = 0; i < folderCount; ++i) {
              Settings.folderChoices[i] = (String) PageLoader.config.folders.elementAt(i);
            }

            Settings.folderChoices[i] = StringTable.get(159);
            // Defaults to the trailing no-folder entry. indexOf gives -1 for a folder missing from
            // the list.
            int folderIndex = folderCount;
            if (EditableItem.selected != null && EditableItem.selected.folder != null
                && !"".equals(EditableItem.selected.folder)) {
              folderIndex = PageLoader.config.folders.indexOf(EditableItem.selected.folder);
            }

            Math.max(this.addEditItem(4, bottom + 12, pageWidth - 8, folderLabel, "", 2),
                this.addListItem(labelWidth + 4, bottom + 12, choiceWidth, choiceHeight,
                    Settings.folderChoices, (short) folderIndex, (byte) 1, (byte) 0));

            // Only a real folder index sets selectedGroup; -1 and the trailing entry leave it
            // empty.
            if (folderIndex >= 0 && folderIndex != folderCount) {
              Config.selectedGroup = Settings.folderChoices[folderIndex];
            }
          }

          // Only modes 2 and 3 get the checkbox, and ticking it flips toggleState in handleEvent.
          if (mode != 2 && mode != 3) {
            return;
          }

          this.addToggleItem(bottom + 10, false, "fav", (byte) 1, StringTable.get(231));
        }
      }
    } catch (Exception e) {
    } finally {
      // Runs on every way out of the try, including the early returns and the swallowed
      // exceptions, so the page always gets finishLayout.
      this.context.getPage().finishLayout();
    }
  }

  /**
   * Adds the image at x 4 and returns its pixel height. It returns 0 when the host, container or
   * image is missing, so callers can add the result to y without checking.
   */
  private int addImageItem(int y, Image image) {
    if (this.context == null) {
      return 0;
    }

    if (this.context.getContainer() == null) {
      return 0;
    }

    Callback container = this.context.getContainer();
    if (image != null) {
      ImageItem item = new ImageItem(4, y, new ImageSource(image, 0L), container);
      item.kind = 0;
      this.context.addItem(item);
      return image.getHeight();
    }
    return 0;
  }

  /**
   * Adds an editable field the page width less 8. urlField marks it as the address field, which
   * handleEvent uses to decide whether an edit goes to the entry's url or its name. Returns the
   * field height for the caller's y.
   */
  private int addTextItem(int y, boolean urlField, String text) {
    if (context == null) {
      return 0;
    }
    if (context.getContainer() == null) {
      return 0;
    }
    Callback container = context.getContainer();
    int pageWidth = THJava.instance.getGameCanvas().pageWidth;
    TextFieldItem field = new TextFieldItem(4, y, pageWidth - 8, 0, 3, 0,
        Codec.encode(text), container, true, 0, 0);
    field.kind = 1;
    field.isUrlField = urlField;
    field.listener = this;
    context.addItem(field);
    return field.getHeight();
  }

  // The low 16 bits of flags select the item kind; the high 16 bits hold its
  // selectable state, where 2 marks static text.
  private int addEditItem(int x, int y, int width, String text, String link, int flags) {
    if (context == null) {
      return 0;
    }
    if (context.getContainer() == null) {
      return 0;
    }
    Callback container = context.getContainer();
    // Worked flags: 131074 is 0x20002, so the low half 2 picks this case and the high half 2 gives
    // kind 0 plus the static mark. Plain 2 has a high half of 0 and gives kind 0 without the mark.
    // Any other low half adds nothing and returns 0.
    switch (flags & 0xffff) {
      case 2: {
        EditableItem item = new EditableItem(x, y, 0, 0, null, container, link, text, null, false, false);
        if ((byte) (flags >> 16 & 0xffff) == 2) {
          item.kind = 0;
          item.markStatic();
        } else {
          item.kind = (byte) (flags >> 16 & 0xffff);
        }

        // Only a kind 1 label reports clicks to this form.
        if (item.kind == 1) {
          item.listener = this;
        }

        // The height is read only after the item has been prepared, wrapped and given its width.
        item.prepare();
        item.wrapLines();
        item.setWidth(width);
        context.addItem(item);
        return item.getHeight();
      }
      default:
        return 0;
    }
  }

  /**
   * Adds a 15 by 15 checkbox at x 4 with the label beside it. The key is what handleEvent compares
   * to tell the boxes apart. A listen of 0 leaves the box without a listener, so its clicks never
   * reach this form.
   */
  private int addToggleItem(int y, boolean checked, String key, byte listen, String label) {
    if (context == null) {
      return 0;
    }
    if (context.getContainer() == null) {
      return 0;
    }
    Callback container = context.getContainer();
    ToggleItem box = new ToggleItem(4, y, 15, 15, Codec.encode(key), checked, container, true,
        label, listen);
    if (listen != 0) {
      box.listener = this;
    }

    context.addItem(box);
    return box.getHeight();
  }

  /**
   * Adds a button at x 4 whose key is the encoded label. With listen 0 it gets kind 0 and no
   * listener, so presses do not reach handleEvent.
   */
  private int addCommandItem(int y, int width, int height, String label, byte listen) {
    if (this.context == null) {
      return 0;
    }
    if (this.context.getContainer() == null) {
      return 0;
    }
    Callback container = this.context.getContainer();
    ButtonItem button = new ButtonItem(4, y, width, height, Codec.encode(label), container, 0);
    if (listen != 0) {
      button.kind = 1;
      button.listener = this;
    } else {
      button.kind = 0;
    }

    button.font = DisplayConstants.getFont(0);
    this.context.addItem(button);
    return button.getHeight();
  }

  /**
   * Adds a drop-down list holding options and starting at selected. choiceId goes into
   * pendingIndex, which handleEvent reads in mode 0 to pick the setting: 0 zoom, 1 quality, 2
   * media, 3 content mode.
   */
  private int addListItem(int x, int y, int width, int height, String[] options,
                          short selected, byte listen, byte choiceId) {
    if (this.context == null) {
      return 0;
    }
    if (this.context.getContainer() == null) {
      return 0;
    }
    Callback container = this.context.getContainer();
    ChoiceListItem choice = new ChoiceListItem(x, y, width, height, null, selected, container, true);

    for (int i = 0; i < options.length; ++i) {
      choice.items.addElement(options[i]);
    }

    choice.font = DisplayConstants.getFont(0);
    if (listen != 0) {
      choice.kind = 1;
      choice.owner = this;
    } else {
      choice.kind = 0;
    }

    choice.pendingIndex = choiceId;
    this.context.addItem(choice);
    return choice.getHeight();
  }

  /**
   * When the current page is active, only the menu is refreshed and no form opens. Otherwise
   * applyAndClose takes its build branch, because finishRequested is still false.
   */
  final void show() {
    if (THJava.currentPage.active) {
      THJava.refreshMenu();
      return;
    }
    this.applyAndClose();
  }

  /**
   * Must set the flag before calling applyAndClose, or that call would build the form again
   * instead of tearing it down.
   */
  final void requestClose() {
    this.finishRequested = true;
    this.applyAndClose();
  }

  /**
   * Marks settings changed only in mode 0, which makes the confirm path save them.
   */
  private static void flagReload() {
    if (mode == 0) {
      THJava.settingsChanged = true;
    }
  }

  // eventType 1 confirms the form, 2 cancels it; otherwise item is the changed control.
  public final void handleEvent(PageItem item, int eventType) {
    // A null item is accepted only for confirm and cancel, which never read it.
    if (item == null && eventType != 1 && eventType != 2) {
      return;
    }
    try {
      Vector bookmarks = PageLoader.config.favorites;
      if (eventType == 1) {
        boolean refreshRequired = false;
        if (mode == 0) {
          this.loaded = true;
          // Each stored value is applied only when it is not the -1 default.
          Settings.useHttps = this.values[2] >= 0 ? this.values[2] : Settings.useHttps;
          Config.renderMode = this.values[8] >= 0 ? this.values[8] : Config.renderMode;
          // inputStyle follows the newly applied render mode.
          Settings.inputStyle = Config.renderMode;
          PageLoader.pendingFlags = this.values[4] >= 0 ? this.values[4] : PageLoader.pendingFlags;
          Settings.contentMode = this.values[9] >= 0 ? this.values[9] : Settings.contentMode;

          // A typed server replaces the current one. If serverHost ends up empty, a fixed default
          // host is put in, and RequestSender.connected is cleared.
          if (!"".equals(this.pendingInput)) {
            RequestSender.setServer(this.pendingInput);
            if (Settings.serverHost == null || Settings.serverHost.length() <= 0) {
              Settings.serverHost = "us.proxy.example";
            }
            RequestSender.connected = false;
          }

          // Gathers protocol lines, each ending in CRLF, for settings the server must be told
          // about.
          String commands = "";
          // Example: values[1] of 2 against a stored quality of 1 sets quality 2, appends "<IQ 2>"
          // and marks a refresh as needed.
          if (this.values[1] >= 0 && this.values[1] != Settings.imageQuality) {
            Settings.imageQuality = this.values[1];
            commands = commands + "<IQ " + Settings.imageQuality + ">\r\n";
            refreshRequired = true;
          }

          // values[3] is on the mediaLevel - 1 scale, so it is compared against that scale and
          // stored back plus one.
          if (this.values[3] >= 0 && this.values[3] != Settings.mediaLevel - 1) {
            Settings.mediaLevel = (byte) (this.values[3] + 1);
            commands = commands + THJava.buildMediaCapsTag();
          }

          // values[5] of 0 selects StringTable 105 as homePage and 1 selects 104. A change is
          // announced as a UA line with the text length in hex, so a 26-character text gives "<UA
          // 1a ...>". In the browse panel it replaces any pending UA line, but only while
          // connected; otherwise it joins commands.
          if (this.values[5] == 0) {
            if (!StringTable.get(105).equals(Settings.homePage)) {
              Settings.homePage = StringTable.get(105);
              if (THJava.inBrowsePanel) {
                if (RequestSender.connected) {
                  RequestSender.removePending("<UA");
                  RequestSender.appendPending("<UA "
                      + Integer.toHexString(StringTable.get(105).length())
                      + " " + StringTable.get(105) + ">\r\n");
                }
              } else {
                commands = commands + "<UA "
                    + Integer.toHexString(StringTable.get(105).length())
                    + " " + StringTable.get(105) + ">\r\n";
              }

              refreshRequired = true;
            }
          } else if (this.values[5] == 1 && !StringTable.get(104).equals(Settings.homePage)) {
            Settings.homePage = StringTable.get(104);
            if (THJava.inBrowsePanel) {
              if (RequestSender.connected) {
                RequestSender.removePending("<UA");
                RequestSender.appendPending("<UA "
                    + Integer.toHexString(StringTable.get(104).length())
                    + " " + StringTable.get(104) + ">\r\n");
              }
            } else {
              commands = commands + "<UA "
                  + Integer.toHexString(StringTable.get(104).length())
                  + " " + StringTable.get(104) + ">\r\n";
            }

            refreshRequired = true;
          }

          // A changed zoom carries the gathered commands with the zoom request. Without a zoom
          // change, the commands wait in pendingText until the form closes.
          if (this.values[0] >= 0 && this.values[0] != Settings.fontSize - 1) {
            THJava.instance.sendZoomRequest(commands, this.values[0]);
          } else if (!"".equals(commands)) {
            pendingText = pendingText + commands;
          }

          // Settings that need a refresh drop every cached view when caching is on.
          if (refreshRequired && THJava.useCache) {
            ViewNode.removeFrom(-1);
          }

          boolean changed = THJava.settingsChanged; // requestClose clears the flag
          this.requestClose();
          if (changed) {
            Settings.save();
            THJava.settingsChanged = false;
          }
          return;
        }

        // Outside the folder modes, the entry needs a non-empty url and a non-empty name.
        // Otherwise an alert shows and the form stays open.
        if (4 != mode && 5 != mode
            && (this.context.entry.url == null || this.context.entry.name == null
                || "".equals(this.context.entry.url) || "".equals(this.context.entry.name))) {
          AlertBox.show(StringTable.get(58), StringTable.get(175), 1, 0, 0);
          return;
        }

        if (mode == 1) {
          if (PageLoader.config != null && bookmarks != null) {
            Account found;
            // Looks for an existing favorite with the same name in the chosen group.
            if ((found = AccountUtil.find(bookmarks, this.context.entry.name, Config.selectedGroup)) != null) {
              int index;
              if ((index = bookmarks.indexOf(found)) >= 0) {
                if (!this.replacing) {
                  // A match of kind 2 is not overwritten; an alert shows and the form stays open.
                  if (found.kind == 2) {
                    AlertBox.show(StringTable.get(58), StringTable.get(230), 2, 0, 0);
                    return;
                  }

                  // A match at a different position than the bookmark being edited is a clash, so
                  // the user gets a prompt and the form stays open.
                  if (this.selectedIndex != index) {
                    AlertBox.showPrompt(StringTable.get(58), StringTable.get(194), StringTable.get(260),
                        150, StringTable.get(20), 0);
                    return;
                  }

                  // The match is the bookmark being edited, so it is stored, the form closes and
                  // the search text resets.
                  AccountUtil.store(2);
                  if (current != null) {
                    this.requestClose();
                  }

                  AccountUtil.searchText = "";
                  THJava.refreshMenu();
                  return;
                }

                // When replacing, the entry takes over the matched bookmark's slot.
                bookmarks.setElementAt(this.context.entry, index);
              }
            } else {
              // A name not yet in the group is stored with code 2 and then code 0.
              AccountUtil.store(2);
              AccountUtil.store(0);
            }
          }

          this.requestClose();
        }

        if (4 == mode || 5 == mode) {
          if (PageLoader.config != null && bookmarks != null) {
            if (bookmarks == null) {
              return;
            }

            // The edit works on a copy of the open form's entry, marked kind 1.
            Account edited;
            (edited = current.context.entry.copy()).kind = 1;
            // Renaming a folder to its current name just closes the form.
            if (5 == mode && EditableItem.selected.title.equals(edited.name)) {
              this.requestClose();
              return;
            }

            String oldName = EditableItem.selected != null ? EditableItem.selected.title : "";
            // A name that is already a folder is rejected.
            if (PageLoader.config.folders.contains(edited.name)) {
              AlertBox.show(StringTable.get(58), StringTable.get(160), 1, 0, 0);
              return;
            }

            if (4 == mode) {
              // Mode 4 uses the entry's folder, or its name when the folder is empty, trimmed. A
              // result that is all blanks is rejected.
              edited.folder = edited.folder != null && !"".equals(edited.folder) ? edited.folder : edited.name;
              edited.folder = edited.folder.trim();
              if ("".equals(edited.folder)) {
                AlertBox.show(StringTable.get(58), StringTable.get(161), 1, 0, 0);
                return;
              }

              // The new folder is appended to folders and its entry to favorites. A selected kind
              // 0 item found in favorites moves into it. Example: [A, O, B] plus new E gives [A,
              // O, B, E] with index 3; removing O gives [A, B, E], and inserting at 3 gives [A, B,
              // E, O].
              PageLoader.config.folders.addElement(edited.folder);
              bookmarks.addElement(edited);
              Account original;
              if (EditableItem.selected != null && EditableItem.selected.kind == 0
                  && (original = AccountUtil.find(bookmarks, EditableItem.selected.title,
                      EditableItem.selected.folder)) != null) {
                original.folder = edited.folder;
                int index = bookmarks.indexOf(edited);
                bookmarks.removeElement(original);
                bookmarks.insertElementAt(original, index);
              }
            } else {
              // Mode 5 trims the new name and rejects blanks. Then every favorite whose folder
              // equals the old title moves to the new name, and kind 1 folder entries are renamed
              // too.
              edited.name = edited.name.trim();
              if ("".equals(edited.name)) {
                AlertBox.show(StringTable.get(58), StringTable.get(161), 1, 0, 0);
                return;
              }

              for (int i = 0; i < bookmarks.size(); ++i) {
                Account other = (Account) bookmarks.elementAt(i);
                if (oldName.equals(other.folder)) {
                  other.folder = edited.name;
                  if (other.kind == 1) {
                    other.name = edited.name;
                  }
                }
              }

              int index;
              // The new name is put at the old name's index, so the folder order stays the same.
              if ((index = PageLoader.config.folders.indexOf(EditableItem.selected.title)) != -1) {
                PageLoader.config.folders.removeElementAt(index);
                PageLoader.config.folders.insertElementAt(edited.name, index);
              }
            }
          }

          // Marks bookmarks as changed and closes the form.
          Config.bookmarksDirty = true;
          this.requestClose();
        }

        // With the box ticked, the entry is stored with code 2 when its url is already a bookmark
        // and with code 3 otherwise. It is then stored with the feeds, code 4 if already present
        // and 5 if new.
        if (mode == 3) {
          if (this.toggleState == 1 && PageLoader.config != null && bookmarks != null) {
            this.inProgress = true;
            if (AccountUtil.findByUrl(this.context.entry.url, bookmarks, 0) != null) {
              AccountUtil.store(2);
            } else {
              AccountUtil.store(3);
            }

            this.inProgress = false;
          }

          PageLoader.config.dirty = false;
          if (AccountUtil.findByUrl(this.context.entry.url, PageLoader.config.feeds, 0) == null) {
            AccountUtil.store(5);
          } else {
            AccountUtil.store(4);
          }

          // Sends an AR line with a fresh token, then clears the current link's text and kind.
          THJava.sendMarkupWithFlag2("<AR " + Crypto.nextToken() + ">\r\n");
          if (THJava.currentLink != null) {
            THJava.currentLink.text = Codec.encode("");
            THJava.currentLink.kind = 0;
          }

          this.requestClose();
        }
        return;
      }

      // Cancel discards values; nothing was applied yet.
      if (eventType == 2) {
        this.requestClose();
        return;
      }

      if (item instanceof ToggleItem) {
        ToggleItem box;
        // Reacts only when the item really is a checkbox.
        if ((box = (ToggleItem) item).checkBox) {
          if (mode == 0) {
            flagReload();
            if (box.getKey().equals("https")) {
              // Turning https off (from 1) shows an alert first. 1 - v then swaps 0 and 1.
              if (this.values[2] == 1) {
                AlertBox.show(StringTable.get(58), StringTable.get(98), 1, 0, 0);
              }

              this.values[2] = (byte) (1 - this.values[2]);
              return;
            }
            if (box.getKey().equals("split")) {
              // Split flags swap between 0 and 2: 2 - 0 = 2 and 2 - 2 = 0.
              this.values[4] = (byte) (2 - this.values[4]);
              return;
            }
            if (box.getKey().equals("mdlayout")) {
              this.values[5] = (byte) (1 ^ this.values[5]);
              return;
            }
            if (box.getKey().equals("lsorient")) {
              this.values[6] = (byte) (1 ^ this.values[6]);
              return;
            }
            if (box.getKey().equals("iedit")) {
              this.values[8] = (byte) (1 ^ this.values[8]);
              return;
            }
          } else {
            // In the other modes there is one checkbox, so its state needs no key.
            this.toggleState = (byte) (1 - this.toggleState);
          }
        }
        return;
      }

      // Clicking a label that carries a link sends a request for that link.
      if (item instanceof EditableItem) {
        EditableItem link;
        if ((link = (EditableItem) item).url != null) {
          THJava.sendMarkup(RequestSender.wrapUrl(link.url), 0);
        }
        return;
      }

      if (item instanceof ButtonItem) {
        if (mode == 0) {
          ButtonItem button;
          // Buttons are matched by label. This one opens a menu of record names with id 25 and
          // closes the form.
          if ((button = (ButtonItem) item).getKey().equals(StringTable.get(169))) {
            int size;
            String[] labels = new String[size = Config.records.size()];

            for (int i = 0; i < size; ++i) {
              labels[i] = ((DataRecord) Config.records.elementAt(i)).name;
            }

            new MenuList(labels, StringTable.get(169), 0, 25).activateItem();
            this.requestClose();
            return;
          }

          if (button.getKey().equals(StringTable.get(181))) {
            int size;
            // Opens the device menu with id 27, preselecting the record whose type equals the
            // current language id, and closes the form.
            String[] labels = new String[size = Config.devices.size()];
            int selected = 0;

            for (int i = 0; i < size; ++i) {
              DataRecord option = (DataRecord) Config.devices.elementAt(i);
              labels[i] = option.name;
              if (option.type == StringTable.languageId) {
                selected = i;
              }
            }

            new MenuList(labels, StringTable.get(181), selected, 27).activateItem();
            this.requestClose();
            return;
          }

          if (button.getKey().equals(StringTable.get(237))) {
            // Sets view state 2, clears the pending state, requests a reset and sends a VW line
            // before closing.
            Settings.viewState = 2;
            PageLoader.pendingState = 0;
            THJava.pendingReset = true;
            if (THJava.inBrowsePanel) {
              PageLoader.forceReset = true;
            }

            THJava.sendMarkupDefault("<VW>\r\n");
            this.requestClose();
            return;
          }

          if (button.getKey().equals(StringTable.get(283))) {
            THJava.instance.onCommand(181);
            this.requestClose();
            return;
          }

          // The only other button laid out in mode 0 is the StringTable 257 one, which shows a
          // confirmation alert.
          AlertBox.show(StringTable.get(58), StringTable.get(258), 3, 162, 0).leftLabel = StringTable.get(46);
          return;
        }
      } else {
        if (item instanceof TextFieldItem) {
          flagReload();
          TextFieldItem field;
          // The text is read from the global active editor, not from the field. Empty text leaves
          // the stored value as it was.
          if ((field = (TextFieldItem) item) != null && this.context != null
              && this.context.entry != null
              && EditableItem.activeEditor != null
              && EditableItem.activeEditor.getText() != null
              && EditableItem.activeEditor.getText().length() > 0) {
            // Mode 0 keeps the server text untrimmed. The other modes trim it back into the editor
            // before storing it.
            if (mode == 0) {
              this.pendingInput = EditableItem.activeEditor.getText();
              return;
            }

            EditableItem.activeEditor.setText(EditableItem.activeEditor.getText().trim());
            if (field.isUrlField) {
              this.context.entry.url = EditableItem.activeEditor.getText();
              return;
            }

            this.context.entry.name = EditableItem.activeEditor.getText();
          }
          return;
        }

        if (item instanceof ChoiceListItem) {
          ChoiceListItem choice = (ChoiceListItem) item;
          if (mode == 0) {
            flagReload();
            // pendingIndex holds the list id given in layoutItems.
            if (choice.pendingIndex == 0) {
              this.values[0] = (byte) choice.selectedIndex;
              return;
            }
            if (choice.pendingIndex == 1) {
              // The quality index plus one gives the stored quality. Index 3 gives 4, which wraps
              // to 0, matching the mapping in layoutItems.
              this.values[1] = (byte) (choice.selectedIndex + 1);
              if (this.values[1] == 4) {
                this.values[1] = 0;
                return;
              }
            } else {
              if (choice.pendingIndex == 2) {
                // Example: index 0 gives values[3] = 2, which confirms as mediaLevel 3.
                this.values[3] = (byte) (2 - choice.selectedIndex);
                return;
              }
              if (choice.pendingIndex == 3) {
                this.values[9] = (byte) choice.selectedIndex;
                return;
              }
            }
          } else if (mode == 1
              && (Config.selectedGroup = Settings.folderChoices[choice.selectedIndex]).equals(StringTable.get(159))) {
            // The trailing choice stands for no folder, so the group is emptied instead of holding
            // its label.
            Config.selectedGroup = "";
          }
        }
      }
    } catch (OutOfMemoryError e) {
      THJava.ensureMemory(THJava.memoryThreshold, (Callback) null);
    }
  }

  /**
   * The build branch registers this form as current, lays it out on a new host and focuses it. The
   * teardown branch restores the page and scroll bars that the host saved, repositions the canvas,
   * reapplies split mode and sends pendingText.
   */
  private void applyAndClose() {
    try {
      LayoutHost host;
      ReaderCanvas canvas;
      if (!this.finishRequested) {
        THJava.inMediaMode = true;
        current = this;
        int pageWidth = THJava.instance.getGameCanvas().pageWidth;
        int height = THJava.instance.getGameCanvas().getBuffer().getHeight();

        try {
          if (!THJava.inBrowsePanel) {
            // Captures the canvas split mode before layoutItems reads pendingFlags, then turns
            // split off while the form shows. Teardown reapplies it from pendingFlags.
            PageLoader.pendingFlags = (byte) THJava.instance.getGameCanvas().splitMode;
            THJava.instance.getGameCanvas().setSplitMode(0);
          }

          this.context = new LayoutHost(pageWidth, height);
          this.layoutItems();
          // From here PageLoader.currentPage points at the form page.
          if (this.context != null && (PageLoader.currentPage = (host = this.context).page) != null) {
            THJava.instance.getGameCanvas().resetScroll();
            THJava.instance.getGameCanvas().resetSelection();
            PageItem first = (PageItem) host.page.root.children.elementAt(0);
            // Focus goes to the middle of the first child of the page root.
            THJava.instance.getGameCanvas().focusItem(first, first.getWidth() >> 1, first.getHeight() >> 1);
            THJava.instance.getGameCanvas().repaint();
          }
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
          THJava.ensureMemory(THJava.memoryThreshold, (Callback) null);
        }

        // Timers stay stopped while the form is open.
        THJava.stopTimers();
      } else {
        THJava.settingsChanged = false;
        this.finishRequested = false;
        if (this.context != null) {
          host = this.context;
          // Restores the page and scroll bars the host saved, then drops the host's references and
          // detaches the scroll bars from it.
          PageLoader.currentPage = host.previousPage;
          ReaderCanvas.hScroll = host.savedPrimary;
          ReaderCanvas.vScroll = host.savedSecondary;
          host.page = null;
          host.previousPage = null;
          if (host.savedPrimary != null) {
            host.savedPrimary.owner = null;
          }

          if (host.savedSecondary != null) {
            host.savedSecondary.owner = null;
          }

          host.savedPrimary = null;
          host.savedSecondary = null;
          // In the browse panel, recomputes the restored page height unless the open form has a
          // refresh pending.
          if (PageLoader.currentPage != null && THJava.inBrowsePanel
              && current != null && !current.refreshNeeded) {
            int contentHeight = PageLoader.computeContentHeight();
            PageLoader.currentPage.setContentHeight(contentHeight);
          }

          canvas = THJava.instance.getGameCanvas();
          THJava.inMediaMode = false;
          this.context = null;
          current = null;
          if (this.layoutPending) {
            THJava.instance.getGameCanvas().beginLayout();
            if (!THJava.inBrowsePanel) {
              canvas.layoutPage(PageLoader.currentPage, canvas.getBuffer().getWidth(),
                  canvas.getBuffer().getHeight());
            }
          }

          // A refresh or relayout in the browse panel flushes the request queue. Without caching,
          // it also drops the saved page and layouts.
          if (THJava.inBrowsePanel && (this.refreshNeeded || this.layoutPending)) {
            RequestSender.flushQueue(PageLoader.exitCode, true);
            if (!THJava.useCache) {
              PageLoader.savedPage = null;
              PageLoader.savedLayoutA = null;
              PageLoader.savedLayoutB = null;
            }

            this.refreshNeeded = false;
          }

          if (THJava.inBrowsePanel) {
            THJava.instance.getGameCanvas().marginX = 0;
            THJava.instance.getGameCanvas().scrollX = 0;
          }

          canvas.scrollTo(PageLoader.offsetX, PageLoader.offsetY);
          // With split mode pending and the saved offset below the start of the last full view,
          // scrollY becomes the smaller of page height and offset, plus the top margin.
          if (PageLoader.pendingFlags != 0
              && PageLoader.offsetY > PageLoader.currentPage.pageHeight - canvas.viewHeight) {
            canvas.scrollY = Math.min(PageLoader.currentPage.pageHeight, PageLoader.offsetY) + canvas.marginY;
          }

          // The cursor returns to the far corner of the saved region, in screen coordinates.
          canvas.cursorX = PageLoader.offsetX + PageLoader.regionWidth - canvas.scrollX + canvas.marginX;
          canvas.cursorY = PageLoader.offsetY + PageLoader.regionHeight - canvas.scrollY + canvas.marginY;
          if (this.layoutPending) {
            THJava.instance.getGameCanvas().endLayout();
          }

          this.layoutPending = false;
          // Reapplies the split mode saved at open. Outside the browse panel the saved flags are
          // then cleared.
          if (PageLoader.pendingFlags != 0) {
            canvas.redrawSplit = false;
            canvas.setSplitMode(PageLoader.pendingFlags);
            if (!THJava.inBrowsePanel) {
              PageLoader.pendingFlags = 0;
            }
          }

          InputField.savedText = "";
        }

        if (THJava.inBrowsePanel) {
          AccountUtil.reloadBookmarks = true;
          AccountUtil.reloadHistory = true;
        }

        ReaderCanvas.popup = null;
        ReaderCanvas.x = 0;
        THJava.stopTimers();
        // Timers restart only when nothing is busy, no handler is active and neither media mode
        // nor the browse panel is on.
        if (!THJava.busyFlag && ReaderCanvas.activeHandler == null
            && !THJava.inMediaMode && !THJava.inBrowsePanel) {
          THJava.startTimers();
        }

        // Example: values[6] of 1 with Settings.landscape false gives 1 ^ 0 = 1, so a confirmed
        // orientation toggle runs command 153. When the display is currently landscape, cached
        // views are dropped first.
        if (this.loaded && this.values[6] >= 0 && mode == 0
            && (this.values[6] ^ (!Settings.landscape ? 0 : 1)) != 0) {
          if (THJava.useCache && Settings.landscape) {
            ViewNode.removeFrom(-1);
          }

          THJava.instance.onCommand(153);
        }

        // Commands deferred by confirm go out once here, then pendingText is reset.
        if (pendingText != null && !"".equals(pendingText)) {
          THJava.sendMarkupDefault(pendingText);
        }

        pendingText = null;
      }

      // Both branches end by refreshing the menu and repainting.
      THJava.refreshMenu();
      THJava.repaintAndFlush();
    } catch (OutOfMemoryError e) {
      THJava.ensureMemory(THJava.memoryThreshold, (Callback) null);
    }
  }
}
