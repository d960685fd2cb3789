import javax.microedition.lcdui.Image;

/*
 * Image data a page sends once (opcode 12) under an id; ImageItems show it by that id. When memory
 * was short the bytes are kept and decoded when first shown.
 */
final class ImageSource extends PageItem {
    long id;
    Image image;
    boolean isPng;
    private byte[] data;

    ImageSource(Image image, long id) {
        this.image = image;
        this.id = id;
        setBounds(0, 0, image.getWidth(), image.getHeight());
    }

    ImageSource(byte[] data, long id, int w, int h) {
        this.data = data;
        this.id = id;
        setBounds(0, 0, w, h);
    }

    /** The image, decoding the kept bytes on first use; null while it cannot be decoded. */
    final Image getImage() {
        if (image == null && data != null) {
            image = ImageItem.decode(data);
            if (image != null) {
                data = null;
            }
        }
        return image;
    }

    /** The source with the given id among a frame's items and its sub-frames, or null. */
    static ImageSource find(Callback frame, long id) {
        for (int i = 0; i < frame.children.size(); i++) {
            Object item = frame.children.elementAt(i);
            if (item instanceof ImageSource && ((ImageSource) item).id == id) {
                return (ImageSource) item;
            }
            if (item instanceof Callback) {
                ImageSource found = find((Callback) item, id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
