/*
 * Runs the reader's file-system and HTTP download jobs on background threads through the JSR-75
 * FileConnection API, and each FileTask picks its job from the task type given to its constructor,
 * which run dispatches on. Folder browsing uses static state shared by all tasks: currentPath, the
 * entries list with entryCount, the selected index and the static mode, which decides whether
 * listings serve book files, a file to send or a download folder. startTask lists currentPath on a
 * new thread, populateList turns that listing into a menu, and openEntry uses selected to move
 * currentPath and then lists again. writeStream is the common sink that saves either a cached page
 * or an HTTP body to a file, and on the way it updates the tasks vector, the progress dialogs, and
 * Config.books or Config.downloadPath.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * Each instance is a Runnable for one job, and instances held in tasks also carry their own
 * download progress in state, fileName, bytesDone, sizeLabel and basePath.
 */
final class FileTask implements Runnable {
    
    /**
     * Job selector read by run: 0 lists currentPath, 1 opens it for books or as the download
     * folder, 2 reads the selected file, 3 creates folderName, 4 deletes, 5 saves the current
     * page, 6 downloads over HTTP and 7 cancels downloads.
     */
    private byte taskType = 0;
 
    /**
     * Static, so every constructor call and every writeStream call overwrites the mode seen by all
     * tasks, including tasks already running.
     */
    private static byte mode = 0; // 0: book files, 1: file to send, 2: download folder
    
    /**
     * At the root the list holds (display name, real root) pairs, so pair i has its name at 2*i
     * and its path at 2*i+1; inside a folder it holds one string per menu row.
     */
    private static Vector entries = new Vector(); // listed folders and files
    
    /**
     * Each pair at the root and each single entry inside a folder adds one, so it matches the
     * number of menu rows; openEntry treats rows below it as folders.
     */
    private static int entryCount = 0; // number of listed entries (pairs at the root)
    
    /**
     * Index of the chosen menu row; openEntry reads it against entries, and in book mode readFile
     * and deleteCurrent also use it as selected<<1 to reach a pair in Config.books.
     */
    public static int selected = 0; // index of the chosen entry
    
    /**
     * A folder path ends with '/', and "/" stands for the list of roots; listDirectory treats any
     * other value as a file to read.
     */
    private static String currentPath = "/";
    
    /**
     * Display name for saved books: taskType 5 saves to currentPath + currentFileName + ".blt",
     * and writeStream adds this name to Config.books.
     */
    public static String currentFileName = null;
    
    /**
     * run clears it once taskType 1 has opened the folder.
     */
    public static boolean busy = false; 
    
    /* folder creation variables */
    
    public String folderName = null;
    
    /**
     * Opened by run and its helpers; run's finally closes it and sets it to null, so a job may
     * leave it open when it returns.
     */
    private FileConnection connection = null;
    
    /* end of folder creation variables */

    public static ButtonItem editor;
    
    /**
     * Format byte read from the start of a .blt file: 0 for files whose first byte is the font
     * size, otherwise that first byte itself.
     */
    public static byte version = 0;
    
    /* http download variables */
    
    private String url = null;
    
    /**
     * Download progress read by writeStream, downloadHttp and cancelTasks: writeStream sets 0 when
     * writing starts and 3 once the saved size matches sizeLabel, cancelTasks sets 4 to make the
     * writing thread stop and delete the file, 2 keeps the earlier file name and folder when the
     * task requests again, and the write loop also stops on 1.
     */
    public byte state = 0;
    
    /**
     * Bare file name of the download; writeStream replaces it with the renamed name when the
     * target already existed.
     */
    public String fileName = null;
    
    /**
     * Extra request headers as "Name: value" lines each ended by CRLF, taken once from
     * PageLoader.detailText and kept for later requests of this task.
     */
    private String headers = null;
    
    /**
     * Bytes already written; during the copy it grows only per full 1024-byte block, and the last
     * partial block is added at the end, and it serves as both the Range start and the output
     * stream offset on the next attempt.
     */
    public long bytesDone = 0; 
    
    /**
     * Formatted total length, set on the first write and kept across resumes; completion is found
     * by comparing it with the formatted bytesDone.
     */
    public String sizeLabel = null;

    /* end of http download variables */
    
    public static Vector tasks = new Vector();
    
    /**
     * Folder the download is written to, copied from currentPath only when state is not 2, so
     * cancel and delete still find the file after the user browses elsewhere.
     */
    private String basePath = "/";
    
    /**
     * Also writes the static mode, so creating any task changes the mode for all code in this
     * class.
     */
    FileTask(int taskType, byte mode) { 
        this.taskType = (byte) taskType;
        this.mode = mode;
    }
    
    /**
     * Runs the one job picked by taskType and swallows every exception; the finally closes and
     * clears connection whatever the job did, so a later job never finds a connection left open.
     */
    public final void run () {
    	try {
    		
	        if (taskType == 0) { // list the current folder
	            listDirectory();            
	        }
	        
	        if (taskType == 1) { // show the books or confirm the download folder
	
	            try {
	                // Opening currentPath shows whether the folder is reachable; a
	                // SecurityException, for example a denied file-access permission, shows the
	                // error alert instead.
	                connection = (FileConnection) Connector.open("file://" + currentPath);
	
	    			busy = false;
	
	                if (mode == 0) {
	                    // Recording the folder lets writeStream skip reloading .blt files when a
	                    // later save goes into this same folder.
	                    Config.bookPath = currentPath;
						
	                    // The open connection is passed in, so loadBltFiles lists it without
	                    // opening or closing it, and run's finally closes it.
	                    loadBltFiles(connection);  
	
	                    // Config.books holds (name, path) pairs, so half its size is the number of
	                    // books and i<<1 picks each name; for example, 6 elements give 3 rows
	                    // taken from indices 0, 2 and 4.
	                    String[] menu = new String[Config.books.size() >> 1];
	
	                    for (int i = 0; i < menu.length; i++) {
	                    	menu[i] = (String) Config.books.elementAt(i << 1);
	                    }
	
	                    new MenuList(menu, StringTable.get(6), 0, 21).openMenu();
	                }
	
	                else if (THJava.suppressOutput && mode == 2) {
		                    // Stores the chosen folder as the download destination before the
		                    // follow-up menu is shown.
		                    Config.downloadPath = currentPath;
		                    
		                    new MenuList(new String[] {StringTable.get(51), StringTable.get(61), StringTable.get(5)}, StringTable.get(218), 0, 28).activateItem();
	                }
	                
	            } catch (SecurityException se) {
		            AlertBox.show(StringTable.get(58), StringTable.get(10), 1, 0, 0); 
	            } catch (Exception e) {
	            }
	        }
	        
	        else if (taskType == 2) { // read the selected file
	            readFile();
	        }
	        
	        else if (taskType == 3) { // create a folder
	
	            try {    
	                // The trailing '/' makes FileConnection treat the URL as a directory, which
	                // mkdir needs.
	                connection = (FileConnection) Connector.open("file://" + currentPath + folderName + "/");
	
	                // An existing folder skips mkdir, so choosing a name that exists still moves
	                // on without an error.
	                if (!connection.exists()) {
	                    connection.mkdir();
	                }
	                
	                // openEntry then acts on the row under selected and starts a fresh listing on
	                // a new thread.
	                openEntry();
	            } catch (SecurityException se) {
		            AlertBox.show(StringTable.get(58), StringTable.get(10), 1, 0, 0); 
	            } catch (Exception e) {
		            AlertBox.show(StringTable.get(58), StringTable.get(10), 1, 0, 0); 
	            }
	        }
	        
	        else if (taskType == 4) {
	            deleteCurrent();
	        }
	              
	        else if (taskType == 5) {
	            // Saves the page being read as a .blt file in the current folder by copying
	            // PageLoader.getReader().position bytes from the cached reader.
	            writeStream(mode, null, currentPath + currentFileName + ".blt", PageLoader.getReader().position, PageLoader.getReader(), null);
	        } 
	        
	        else if (taskType == 6) {
	            downloadHttp();
	        }
	        
	        else if (taskType == 7) {
	            cancelTasks();
	        }
	        	        
    	} catch (Exception e) {	
    	} finally {
    		try {
				if (connection != null) {
    				connection.close();
    			}
			} catch (Exception e) {}
			connection = null;
    	}
    	
    }
    
    public static void setPath(String path) {
    	currentPath = path;
    }
    
    public static String getPath() {
    	return currentPath;
    }
    
    /**
     * Does nothing without file-connection support; otherwise it sets the shared mode and lists
     * currentPath on a new thread, so the caller returns before the menu appears.
     */
    public static void startTask(byte mode) {
         
        if (THJava.hasFileConnection) {

            FileTask.mode = mode;
            
            FileTask task = new FileTask(0, FileTask.mode);
            
            Thread download = new Thread(task);
            download.start();
            
            
        }
        
    }
    
    /**
     * Copies size bytes into fileName, or reads until the end of the stream when size is -1,
     * taking them from in or from the cached stream x; with a task it resumes at task.bytesDone
     * and reports progress, and on failure it removes the task from tasks and shows an alert.
     */
    public static void writeStream(byte mode, InputStream in, String fileName, long size, CachedStream x, FileTask task) {
        
        FileTask.mode = mode;
        
        FileConnection fc = null;
        OutputStream out = null;
 
        try {
 
            // Returns at once for an empty name or for a task already marked 4, before any file is
            // opened.
            if (fileName == null || fileName.equals("") || (task != null && task.state == 4)) return; 
            
            // Keeps only the last path segment; for example, "/e:/books/a.blt" gives "a.blt".
            String path = fileName.substring(fileName.lastIndexOf('/') + 1);
            
            fc = (FileConnection) Connector.open("file://" + fileName);
            
            // For an existing file a free "-N" name is searched, except for a task in state 2,
            // which writes into the existing file at its offset.
            if (fc.exists() && (task == null || task.state != 2)) {
                fc.close();
                
                // Sibling names are listed in currentPath, and the chosen new name is opened there
                // as well.
                FileConnection dir = (FileConnection) Connector.open("file://" + currentPath);
                
                String begin = null;
                String end = null;
                
                // The name is split at its first dot, so "a.b.txt" gives the base "a" and the
                // extension ".b.txt", and a name without a dot has an empty extension.
                if (-1 == path.indexOf('.')) {
                    begin = path;
                    end = "";
                } else {
                    begin = path.substring(0, path.indexOf('.'));
                    end = path.substring(path.indexOf('.'));
                }
                
                // The filter lists only names starting with the base, which covers every "-N"
                // candidate.
                Enumeration elements = dir.list(begin + "*", false);
                
                Vector names = new Vector();
                
                while (elements.hasMoreElements()) {
                    names.addElement((String) elements.nextElement());
                }
                
                dir.close();
                
                // Tries N = 1, 2 and so on while N is at most the number of listed names; for
                // example, with "a.txt" and "a-1.txt" listed, 1 is taken and 2 is free, which
                // gives "a-2.txt".
                int j = 1;
                
                // find the first free "name-N.ext"
                while(j <= names.size()) {
                    int n = 0;
                    
                    while(n < names.size() && !((String) names.elementAt(n)).equals(begin + "-" + j + end))
                        n++;
                    
                    if (n == names.size()) {
                        path = begin + "-" + j + end;
                        // Moving j past the limit ends the search at the first free name.
                        j = names.size() + 1;
                        // fc now points at the new name; the connection to the existing file was
                        // closed above.
                        fc = (FileConnection) Connector.open("file://" + currentPath + path);
                    } else {
                        j++;
                    }
                }
            }
            
            if (task != null) {
                // Progress rows and cancellation use this final, possibly renamed, name.
                task.fileName = path;
            }
            
            if (!fc.exists()) {
                fc.create();
            }
            
            long position = 0;
            
            if (task != null) {
                
                task.state = 0;
                
                position = task.bytesDone;
                
            }
            
            // Opening at bytesDone makes a resumed download continue where the last full block
            // ended; without a task the offset is 0.
            out = fc.openOutputStream(position);
            
            if (mode == 0) {
                // A .blt file starts with a marker byte and then the font size; readFile reads a
                // first byte of 20 or more as a version and then reads the font size.
                out.write(22); // indicates blt file
                out.write(Settings.fontSize);
            } else if (THJava.suppressOutput && mode == 2) {	
            	
            	// Any overlay whose mode is not 32 is dismissed and input is unlocked, so the
            	// progress dialog can take its place.
            	if (ReaderCanvas.overlay != null && ReaderCanvas.overlay.getMode() != 32) {
            		ReaderCanvas.overlay.dismiss();
            		ReaderCanvas.inputLocked = false;
            	}
            	
                // Only the first write for a task sets sizeLabel, and it opens the progress dialog
                // only when no MenuList is in front; later resumes keep the first label.
                if (task != null && task.sizeLabel == null) {
                    task.sizeLabel = Crypto.formatSize(size);
                    
                    if (ReaderCanvas.overlay == null || !(ReaderCanvas.overlay instanceof MenuList)) {
	                    AlertBox.showDialog(StringTable.get(58), StringTable.get(219) + " " + path + "\n" + Crypto.formatSize(task.bytesDone) + "/" + task.sizeLabel, StringTable.get(264), StringTable.get(20), 145).setType(33);

                    }
                }
               
            }
          
            
            // Bytes are gathered into 1024-byte blocks, so the file gets one write per block.
            byte[] bytes = new byte[1024];
            
            int next = 0;
            
            try {
                // HttpConnection.getLength returns -1 when the length is unknown, and in that case
                // the loop runs until read returns -1.
                for (long i = 0; i < size || size == -1; i++) {
                	
                	// In download mode the loop stops when there is no task or the task reaches
                	// state 1 or 4; bytes already buffered are still written after the loop.
                	if (mode == 2 && (!THJava.suppressOutput || task == null || (task.state == 1 || task.state == 4))) {
                		break;
                	}
                	
                    int c = -1;
                    
                    if (x == null) { // downloading a file
                        c = in.read();
                        
                        if (c == -1)
                            break;
                        
                    } else { // cached source
                        // The cached source gives no end marker here, so it ends through size or
                        // through an EOFException caught below.
                        c = x.readByte();
                    }
                    
                    bytes[next++] = (byte) c;
                    
                    if (next == bytes.length) {
                        out.write(bytes, 0, next);
                        next = 0;
                        
                        if (task != null) {
                            // bytesDone grows only per full block, so a resume after an
                            // interruption starts at a block boundary.
                            task.bytesDone += bytes.length;
                        }
                    
                        // The progress dialog text changes only when that dialog is the current
                        // alert, no MenuList is in front, and this task is the newest in tasks.
                        if (THJava.suppressOutput && mode == 2 && (ReaderCanvas.overlay == null || !(ReaderCanvas.overlay instanceof MenuList)) && 
                        		AlertBox.current != null && AlertBox.current.getType() == 33 &&  task == (FileTask) tasks.elementAt(tasks.size() - 1)) {
                        	AlertBox.current.setText(StringTable.get(219) + " " + path + "\n" + Crypto.formatSize(task.bytesDone) + "/" + task.sizeLabel, false);
                        }
                        
                        // While the task list (overlay mode 32) is showing, all its rows are
                        // rebuilt from getTaskNames after each block.
                        if (ReaderCanvas.overlay != null && ReaderCanvas.overlay.getMode() == 32) {
                        	((MenuList) ReaderCanvas.overlay).setTexts(getTaskNames());
                        	THJava.instance.getGameCanvas().repaint();
                        }

                    }

                }

            } catch (EOFException eofe) {}
            
            // Writes the remaining partial block; for example, 2500 bytes leave 452 after two full
            // blocks.
            if (next > 0) {
                out.write(bytes, 0, next);
            }
            
            out.flush();
            out.close();
            
            if (THJava.suppressOutput && task != null && mode == 2) {
                // A task marked 4 has its file deleted and bytesDone reset to 0, and a task list
                // that is showing is sent command 169.
                if (task.state == 4) {
                    task.bytesDone = 0;
                    fc.delete();
                    
                    if (ReaderCanvas.overlay != null && ReaderCanvas.overlay.getMode() == 32) {
                    	ReaderCanvas.overlay.handleCommand(169);
                   	}
                    	
                    THJava.instance.getGameCanvas().repaint();
                }

                else if (next > 0) {
                    // The partial block is counted only here, so after a normal end bytesDone
                    // equals the file length.
                    task.bytesDone += next;
                    
                    if (ReaderCanvas.overlay != null && ReaderCanvas.overlay.getMode() == 32) {
                    	((MenuList) ReaderCanvas.overlay).setTexts(getTaskNames());
                    	THJava.instance.getGameCanvas().repaint();
                    }

                }
            }

            if (mode == 0) {
                // Adds the saved book to Config.books as a (name, path) pair.
                Config.books.addElement(currentFileName);
                Config.books.addElement(currentPath + path);
                
                // When saving into a folder other than the book folder, the other .blt files of
                // that folder are added too.
                if (!currentPath.equals(Config.bookPath)) {
                	loadBltFiles((FileConnection) null);
                }
                
                Config.bookPath = currentPath;
                
            }

            else if (THJava.suppressOutput && mode == 2) {

                // A download that stopped early fails this comparison, so its state and dialog
                // stay as they were.
                if (task != null && Crypto.formatSize(task.bytesDone).equals(task.sizeLabel)) {
                                        
                    Config.downloadPath = currentPath;

                    if ((ReaderCanvas.overlay == null || !(ReaderCanvas.overlay instanceof MenuList)) && task == (FileTask) tasks.elementAt(tasks.size() - 1)) {

                        if( AlertBox.current != null && AlertBox.current.getType() == 33) {
                        	AlertBox.current.setCommands("", StringTable.get(92));
                            AlertBox.current.setText(StringTable.get(220) + " " + path + "\n" + StringTable.get(247) + " = " + task.sizeLabel, true);
                        } else {
                            AlertBox.showDialog(StringTable.get(58), StringTable.get(220) + " " + path + "\n" + StringTable.get(247) + " = " + task.sizeLabel, "", StringTable.get(92), 0).setType(33);
                        }
  	
                    }
                    
                    // State 3 marks the download finished; cancelTasks later drops tasks in this
                    // state from tasks.
                    task.state = 3;
                    
                    // With the RIM API, the command menu is refreshed when the finished task is
                    // the row selected in the list.
                    if (THJava.hasRimApi && ReaderCanvas.overlay != null && ReaderCanvas.overlay instanceof MenuList) {
                    	FileTask t = (FileTask) tasks.elementAt(((MenuList) ReaderCanvas.overlay).selectedIndex);
                    	
                    	if (t != null && t == task) {
                    		THJava.instance.getGameCanvas().refreshCommands();
                    	}
                    }
                    
                } 
            }
            
        } catch (SecurityException se) {
        	
        	// A permission failure resets the book folder to the root and closes any overlay
        	// before showing the alert.
        	Config.bookPath = "/";
        	
        	if (ReaderCanvas.overlay != null) {
        		ReaderCanvas.overlay.dismiss();
        	}
        	
            AlertBox.show(StringTable.get(58), StringTable.get(10), 1, 0, 0); 
            
        	if (task != null) {
                tasks.removeElement(task);
            }
            
        } catch (Exception e) {
            // An IOException also resets the book folder; other exceptions leave it unchanged.
            if (e instanceof IOException) {
            	Config.bookPath = "/";
            }
            
            AlertBox.show(StringTable.get(58), StringTable.get(221), 1, 0, 0); 
            
            if (task != null) {
                tasks.removeElement(task);
            }
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
            }
            try {
                if (fc != null) {
                    fc.close();
                }
            } catch (Exception e) {
            }
        }
        
    }
    
    /**
     * Only acts in download mode with suppressOutput set, and it handles each task by its state;
     * at the end it wakes one thread waiting on THJava.instance.
     */
    private void cancelTasks() {
        
        try {
  
            if (THJava.suppressOutput && mode == 2) {
            	
            	Timer timer = new Timer();
            	// Runs TimeoutTask with argument 10 once, 5000 ms later, on the Timer's own
            	// thread.
            	timer.schedule(new TimeoutTask(10), 5000);
            	
                FileTask task = null;
                
                // Walking from the end means removeElement never shifts a task that has not yet
                // been visited.
                int i = tasks.size() - 1;
                
                while (i >= 0) {   
                    
                    task = (FileTask) tasks.elementAt(i);
                    
                    if (task != null) {
                        
                        // A task in state 1 has its file deleted at basePath + fileName, but the
                        // task stays in tasks.
                        if (task.state == 1) {
                            
                            /* remove the partly written file */
                            connection = (FileConnection) Connector.open("file://" + task.basePath + task.fileName);
                            
                            if (connection != null && connection.exists()) {
                                connection.delete();
                            }
                            connection.close();
                            
                        }
                        else if (task.state != 0 && task.state != 2) {
                            
                            tasks.removeElement(task);
                            
                        } else { // downloading
                            
                            // A task that is still writing is only flagged here; writeStream sees
                            // state 4 before its next byte, stops, deletes the file and resets
                            // bytesDone.
                            task.state = 4; // let download thread determine the cancellation process
                            
                        }
                       
                    }
                    
                    i--;
                }
                
                // notify must be called while holding the object's monitor, hence the synchronized
                // block.
                synchronized (THJava.instance) {
                    THJava.instance.notify();
                }
                                
            }   
        } catch (Exception e) {}
    }
    
    /**
     * Deletes either the download selected in the task list or the file or folder at currentPath,
     * then in book mode removes the selected pair from Config.books and reopens the book menu.
     */
    private void deleteCurrent() {
        
        try {
            
            if (THJava.suppressOutput && mode == 2 && ReaderCanvas.overlay != null && ReaderCanvas.overlay.getMode() == 32) {
                
                // A row index in the task list is also the index of that task in tasks, because
                // getTaskNames builds the rows in tasks order.
                FileTask task = (FileTask) tasks.elementAt(((MenuList) ReaderCanvas.overlay).selectedIndex);
                
                if (task != null) {
                    connection = (FileConnection) Connector.open("file://" + task.basePath + task.fileName);
                }
                
                if (connection != null && connection.exists()) {
                    connection.delete();
                }
                
                ((MenuList) ReaderCanvas.overlay).handleCommand(169);
                ((MenuList) ReaderCanvas.overlay).handleCommand(127);
                
                THJava.instance.getGameCanvas().repaint();
            }
            
            else {
                
                // FileConnection.delete removes a file, or a folder only when it is empty.
                connection = (FileConnection) Connector.open("file://" + currentPath);
                
                if (connection != null && connection.exists()) {
                    connection.delete();
                }
                
            }
            
            switch (mode) {
                
            	case 0:
               		// Removing at selected<<1 twice drops the name and then the path that slid
               		// into its place; for example, selected 1 removes elements 2 and 3.
               		if (selected >= 0) {
               			Config.books.removeElementAt(selected << 1);
               			Config.books.removeElementAt(selected << 1);
               			
               			String[] menu = new String[Config.books.size() >> 1];
               			
               			for (int i = 0; i < menu.length; i++) {
               				menu[i] = (String) Config.books.elementAt(i << 1);
               			}
               			
               			new MenuList(menu, StringTable.get(6), 0, 21).openMenu(); 
               		}
            }
        } catch (SecurityException se) {
            AlertBox.show(StringTable.get(58), StringTable.get(10), 1, 0, 0); 
        } catch (Exception e) {
            
        }
        
    }
    
    /**
     * Marks the sender busy, sends the stop markup and flags any current request as cancelled.
     */
    public static void sendStop() {
    	
    	RequestSender.busy = true;
    	
    	THJava.sendMarkupWithFlag2("<ST>\r\n");
    	
    	if (RequestSender.current != null) {
    		RequestSender.current.cancelled = true;
    	}
    }
    
    /**
     * Requests url, which defaults to PageLoader.errorMessage, asking for bytes from bytesDone
     * onward, and streams a 200 or 206 response into basePath + fileName through writeStream;
     * success and failure both clear bit 2 of ReaderCanvas.taskFlags.
     */
    private void downloadHttp() { 
        
        if (THJava.suppressOutput) {
 
	        HttpConnection hc = null; 
	        try { 
	                   
	            if (url == null) {
	                url = PageLoader.errorMessage;
	            }
	                                
	            
	            hc = (HttpConnection) Connector.open(HandlerUI.QueryTheUrl(url));
	            // "bytes=N-" asks for everything from byte N on; for a new download N is 0.
	            hc.setRequestProperty("Range", "bytes=" + bytesDone + "-");
	            
	            // Headers come from PageLoader.detailText only on the first request of a fresh
	            // task, and later requests reuse the copy kept in headers.
	            if (headers == null && PageLoader.detailText != null && state == 0) {
	                
	                headers = PageLoader.detailText;
	            }
	            
	           
	            if (headers != null) {
	               String currentHeaders = headers;
	               
	               // Clearing detailText keeps another task from picking up the same headers.
	               PageLoader.detailText = null; //stop using headers
	              
	               // Each CRLF-terminated line is one header, and any text after the last CRLF is
	               // ignored.
	               while(currentHeaders.length() > 0 ) {
	                   int index = currentHeaders.indexOf("\r\n");
	                   
	                   if (index == -1) {
	                       break;
	                   }
	                   
	                   String header = currentHeaders.substring(0, index);
	                   currentHeaders = currentHeaders.substring(index + 2);
	                   
	                   index = header.indexOf(':');
	                   
	                   if (index != -1) {
	                       hc.setRequestProperty(header.substring(0, index), header.substring(index + 2));
	                   }	                   
	               }           
	            }      
	            
	            HandlerUI.Request(hc);
	
	         
	            if (state != 2) {
	            	
	                // A task in state 2 keeps its earlier file name instead of reading this header
	                // again.
	                fileName = hc.getHeaderField("content-disposition");  
	                
	                if(fileName != null) {
	                    int index = fileName.indexOf("filename=");
	                    
	                    if (index != -1) {
	                        // Takes everything after "filename=", quotes included; sanitizeName
	                        // later turns the quotes into spaces and trims them.
	                        fileName = fileName.substring(index + 9);
	                    } else {
	                        fileName = null;
	                    }
	                }
	                
	            }
	            
	            int code = hc.getResponseCode();
	
	            if (code == HttpConnection.HTTP_OK || code == HttpConnection.HTTP_PARTIAL) {
	                      
	                   InputStream in = hc.openInputStream();
	                    
	                   if (state != 2) {
	                       fileName = sanitizeName(fileName);
	                   }
	                   
	                   if (state != 2) { // a resumed download goes on in the folder it began in
	                       basePath = currentPath;
	                   }
	                   
	                   // The response length goes through unchanged, so an unknown length of -1
	                   // makes writeStream read to the end of the stream.
	                   FileTask.writeStream((byte) 2, in, basePath + fileName, hc.getLength(), null, this);
	                                           
	                   if (in != null) {
	                           in.close();
	                   }
	                   
	                   if (hc != null) {
	                           hc.close();
	                   }
	                    
	            }
	            ReaderCanvas.taskFlags &= (~2);
	            
	        } catch (Exception e) { // error downloading
	            ReaderCanvas.taskFlags &= (~2);
	        } finally { // an error status or a failed download closes the connection too
	            try {
	                if (hc != null) {
	                    hc.close();
	                }
	            } catch (Exception e) {
	            }
	        }
        }
        
    }
    
    /* httpConnection methods */
    
    private static String decodePercent(String s) {
    	 // Decodes %XX escapes into one char each, so "a%20b" gives "a b"; a '%' followed by
    	 // invalid hex is dropped and its two characters are kept, and a '%' with fewer than two
    	 // characters after it is dropped.
    	 StringBuffer sb = new StringBuffer();
        
         int length = s.length();
         
         int i = 0;
         
         while (i < length) {
        	 char c = s.charAt(i);
             
             // i + 2 < length makes sure both hex digits exist before they are parsed.
             if (c == '%' && i + 2 < length) {
                 try {
                     c = (char) Integer.parseInt(s.substring(i + 1, i + 3), 16);
                     sb.append(c);
                 } catch (NumberFormatException nfe) {
                     sb.append(s.charAt(i + 1));
                     sb.append(s.charAt(i + 2));
                 }
             
                 i += 2;
             }
             
             else if (c != '%') {
                 sb.append(c);
             }
             
             i++;
         
         }
         
         return sb.toString();
    }
    
    
    /* end of httpConnection methods */
    
    // adds the .blt files of the current folder to the (name, path) pairs in Config.books
    private static void loadBltFiles(FileConnection fc) {
       
        // fc is closed at the end only when this method opened it itself, which owned tracks.
        Enumeration e = null;
        
        boolean owned = false;

        try {
            
            if (fc == null) {
                owned = true;
                fc = (FileConnection) Connector.open("file://" + currentPath);
            }
            
            // i counts the pairs present before this listing, and each file is compared only with
            // their paths at odd indices (j<<1)+1; for example, pair 2 has its path at index 5.
            int i = Config.books.size() >> 1;
            int j = 0;
            
            String s = currentPath;
            
            if ((e = fc.list("*.blt", false)) != null) {
                while (e.hasMoreElements()) {
                    boolean isNew = true;
                    String s2 = (String) e.nextElement();
                   
                    String s3 = s + s2;
                    j = 0;
                    

                    while (j < i) {
                        if (s3.equals((String) Config.books.elementAt((j << 1) + 1))) {
                            isNew = false;
                            j = i;
                        }
                        else {
                           j++;
                        }
                    }                                           
                    // Only paths not yet known are added, so listing the same folder again adds
                    // nothing.
                    if (isNew) {
                        Config.books.addElement(s2);
                        Config.books.addElement(s3);
                    }
                    s = currentPath;
                    
                }
                
            }
        } catch (Exception ex) {
        } finally {
            if (owned) {
                try {
                    if (fc != null) {
                        fc.close();
                    }
                } catch (Exception ex) {}
            }
        }
        
    }
    
    /**
     * Moves currentPath by the row under selected and lists again: ".." goes up one folder, a row
     * equal to StringTable.get(1) leaves the path as it is, and any other folder row is appended.
     */
    public static void openEntry() { 
        
        String newPath = (String) entries.elementAt(selected);
        
        if (newPath.equals(StringTable.get(1))) {
        	newPath = "";
        }
        
        if (newPath.equals("..")) {
            // Searching from length - 2 skips the trailing '/'; for example, "/e:/books/" finds
            // the '/' at index 3 and becomes "/e:/", while "/e:/" finds index 0 and becomes "/".
            int parentDir = currentPath.lastIndexOf('/', currentPath.length() - 2);
                
            if (parentDir != -1) { // go up one folder
                currentPath = currentPath.substring(0, parentDir + 1); 
            } else { 
                currentPath = "/";
            }
            
            startTask(mode);
            
        }
    
        else {
            
            if (selected < entryCount) { // we selected a folder
                
                if (currentPath.equals("/")) {
                    // At the root a row shows a display name, so the real root path is taken from
                    // the second element of the pair.
                    newPath = (String) entries.elementAt((2 * selected) + 1); // get real path name from installation dependent path name
                } 
                
                currentPath += newPath;
            
                startTask(mode);
            }
        
        }
        
    }
    
    /**
     * Lists the roots at "/" and a folder for a path ending in '/', and otherwise reads
     * currentPath as a file.
     */
    private synchronized void listDirectory() {
        
        Enumeration e = null;
        
        try {
            
            if (currentPath.equals("/")) {
                populateList(FileSystemRegistry.listRoots(), true);
            }
            
            else if (currentPath.endsWith("/")) {
                connection = (FileConnection) Connector.open("file://" + currentPath);

                if (connection != null) {
                    // FileConnection.list() returns both files and folders, and folder names end
                    // with '/'.
                    e = connection.list();
                }
                
                populateList(e, false);
            }
            else {
                readFile();
            }
            
        } catch (SecurityException se) {
            AlertBox.show(StringTable.get(58), StringTable.get(10), 1, 0, 0); 
        } catch (Exception ex) { 
            if (ex instanceof IOException) {
            	Config.bookPath = "/";
            }

        } 
    
    }
    
    /**
     * Rebuilds entries and shows them as a menu whose id depends on mode, and resets selected to
     * 0; a null listing leaves everything unchanged.
     */
    private static void populateList(Enumeration e, boolean isRoot) {
        
        if (e == null) {
            return;
        }
        
        entries.removeAllElements();
        
        entryCount = 0;
        
        selected = 0;
        
         
        if (isRoot) {
            // Folders published as fileconn.dir.* system properties are listed before the
            // filesystem roots.
            String[] rootFolders = new String[] {"photos", "graphics", "videos", "music", "tones"};
            
            for (int i = 0; i < rootFolders.length; i++) {
                
                String root = System.getProperty("fileconn.dir." + rootFolders[i]);
                                
           		if (root != null && root.startsWith("file:///")) {
                    String name = System.getProperty("fileconn.dir." + rootFolders[i] + ".name");
                         
                    // fall back to the path when no usable name is given
                          
                    if (name == null || name.length() == 1) {
                        name = root.substring(8);
                    }
                    
                    // Keeps the last segment, searching from length - 2 to skip a trailing '/';
                    // for example, "e:/Images/" gives "Images/".
                    int end = name.lastIndexOf('/', name.length() - 2);
                        
                    if (end >= 0) {
                        name = name.substring(end + 1);
	                }
	                   
	                root = root.substring(8);
	                  
	                entries.addElement(name);
	                entries.addElement(root);
	                entryCount++;
                }
            }
            
            // A ';'-separated list of display names applied to the roots in listRoots order; once
            // no ';' is left, the last name is reused for every later root, and an empty list
            // falls back to the root path.
            String customNames = System.getProperty("fileconn.dir.roots.names");
            
            while (e.hasMoreElements()) {
                String root = (String) e.nextElement();
                String folder = root;
                
                if (customNames != null && customNames.length() > 0) {
                    
                    int index = customNames.indexOf(';');
                    
                    if (index != -1) {
                        folder = customNames.substring(0, index);
                        customNames = customNames.substring(index + 1);
                    } else {
                        folder = customNames;
                    }
                }
                
                entries.addElement(folder);
                entries.addElement(root);
                
                entryCount++;
            }
            
        } else {
            
            // Send mode gets only ".." above the listing, while book and download modes get a
            // header row with the path, "..", and the StringTable.get(1) row.
            if (mode == 1) {
                entries.addElement(".."); // allow parent directory opening
                entryCount++;
            } 
            
            else if (mode == 0 || mode == 2) {
                entries.addElement(StringTable.get(2) + currentPath);          
                entryCount++;
                entries.addElement(".."); // allow parent directory opening
                entryCount++;
                                            
                entries.addElement(StringTable.get(1));
                entryCount++;
            }
            
            while (e.hasMoreElements()) {
                String s = (String) e.nextElement();
                
                // Send mode lists files and folders, other modes only folders; each one is
                // inserted at entryCount, which equals the current size, so the order of the
                // listing is kept.
                if (mode == 1 || s.endsWith("/")) {
                    entries.insertElementAt(s, entryCount);
                    entryCount++;
                }
                
            }
            
        }
        
        int count = entries.size();
        // At the root only the even elements, the display names, become rows; for example, 6
        // elements give 3 rows.
        String[] menu = new String[isRoot ? count >> 1 : count];
        
        for (int i = 0; i < count; i++) {
            
            if (!isRoot || (i & 1) == 0) {
                menu[(isRoot ? i >> 1 : i)] = (String) entries.elementAt(i);
            }
            
        }
        
        if (mode == 0) {
            ( new MenuList(menu, StringTable.get(4), selected, 20)).activateItem();
        }
        
        else if (mode == 1) {
        	( new MenuList(menu, StringTable.get(61), selected, 22)).activateItem();
        }
        
        else if (THJava.suppressOutput && mode == 2) {
            ( new MenuList(menu, StringTable.get(218), selected, 29)).activateItem();
        }
   
        
    }
 
    /**
     * Opens currentPath as a file and either loads it as a .blt book (mode 0) or starts a
     * RequestSender thread that sends it after a header (mode 1).
     */
    private void readFile() {   
        
        try {
            connection = (FileConnection) Connector.open("file://" + currentPath);
            
            if (!connection.exists()) {
                // In book mode a missing file also drops its pair from Config.books before the
                // alert.
                if (mode == 0) {
                    Config.books.removeElementAt(selected << 1);
                    Config.books.removeElementAt(selected << 1);
                }
                    AlertBox.show(StringTable.get(58), StringTable.get(9), 1, 0, 0);
            }
            
            DataInputStream in = connection.openDataInputStream();
            
            switch (mode) {
                
                case 0:
                    
                    PageLoader.startedAt = RequestSender.touch();
                    THJava.lastTextIndex = THJava.currentDepth;
                    THJava.fontSize =  Settings.fontSize;
                    
                     // A first byte below 20 comes from a file without a marker and is the font
                     // size itself; files written by writeStream start with 22, so they give
                     // version 22.
                     byte mask = (byte) in.read();
                     
                    int i = 1;
                                  
                    if (mask < 20) {
                        version = 0;                
                        Settings.fontSize = mask;            
                    } else {               
                        version = mask;
                        Settings.fontSize = (byte) in.read();
                        i = 2;
                    }
                    
                    PageLoader.initLayouts();
                   
                    THJava.pageRenderer =  new DisplayInfo(THJava.instance.getGameCanvas().displayWidth);
                    
                    ReaderCanvas.offsetY = DisplayInfo.lineHeight - ( - THJava.instance.getGameCanvas().scrollY +  THJava.instance.getGameCanvas().offsetTop);
                    
                    Progress.position = 0;
                  
                    THJava.panelOpen = true;
                    
                    // The body sent is what remains after the i header bytes, 1 or 2.
                    RequestSender.sendStream(in, connection.fileSize() - i);
                    
                    if (THJava.allowExtra) {
                    	PageLoader.currentPage.length = connection.fileSize() - 1;
                    }
                    break;
                
                case 1:
    
                    long length = connection.fileSize();
                    
                    // Cutting at the last '/' keeps the slash, so "/e:/a.txt" gives "/a.txt".
                    String name = currentPath.substring(currentPath.lastIndexOf('/'));
                    
                    try {
                        
                        FileTask.editor.actionHandler.value = Codec.encode(name);
                        FileTask.editor.actionHandler.invalidate();
                        
                    } catch (Exception e) {}
                    
                    String header = PageLoader.getPositionTag();
                    
                    ButtonItem item = FileTask.editor;
                    
                    header += item.getTag();
                    
                    // The tag carries the name's length; for example, "/a.txt" gives "<FN 6
                    // /a.txt>".
                    header += "<FN " + name.length() + " " + name + ">\r\n";
                    
                    // The header ends with the start of "<FD length ", and RequestSender receives
                    // the file length separately to send the data after it.
                    String s = header + "<FD " + length + " ";
                    
                    byte[] sizeBytes = s.getBytes();
                    
                    byte[] uncodedHeader = new byte[sizeBytes.length];
                                        
                    System.arraycopy(s.getBytes(), 0, uncodedHeader, 0, uncodedHeader.length);
                    
                    RequestSender reader = new RequestSender(in, uncodedHeader, length);
                    reader.ownsUi = true;
                    Thread r = new Thread(reader);
                    r.start();
                    
                    break;
            }
        } catch (SecurityException se) {
            AlertBox.show(StringTable.get(58), StringTable.get(10), 1, 0, 0); 
        } catch (Exception ex) { 
            
        }
        
    }
    
    /**
     * One row per task in tasks order: the file name, a newline, the bytes done, and once the
     * total is known "/" with that total.
     */
    static String[] getTaskNames () {
        int _tasks = tasks.size();
        
        String[] names = new String[_tasks];
        
        for (int i = 0; i < _tasks; i++) {
            FileTask task = (FileTask) tasks.elementAt(i);
            
            names[i] = task.fileName + "\n" + Crypto.formatSize(task.bytesDone);
            
            if (task.sizeLabel != null) {
               names[i] += "/" + task.sizeLabel; 
            }
            
        }
        
        return names;
    }
    
    /**
     * Chooses the save name from the given name, otherwise from the last segment of
     * PageLoader.errorMessage with its query removed, otherwise "default"; it then decodes escapes
     * and keeps the text after the last '/', so "\"my%20file.pdf\"" gives "my file.pdf".
     */
    static String sanitizeName(String name) {
        
        if (name == null || name.length() == 0) {
            name = PageLoader.errorMessage.substring(PageLoader.errorMessage.lastIndexOf('/') + 1);
        
            int index = name.indexOf('?');

            if (index != -1) {
                name = name.substring(0, index);
            }
        }
        
        if (name == null || name.length() == 0) {
            name = "default";
            
        } else {
           name = name.replace('"', ' ').trim();
        }
        
        name = decodePercent(name);
        name = name.substring(name.lastIndexOf('/') + 1);
        
        // An empty result, "." or "..", for example from a name ending in '/', also falls back to
        // "default".
        if (name.length() == 0 || name.equals(".") || name.equals("..")) {
            name = "default";
        }
        
        return name;
    }
    
}
