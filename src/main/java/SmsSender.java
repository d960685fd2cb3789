import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

final class SmsSender implements Runnable {
    private String address;
    private String body;

    public SmsSender(String address, String body) {
        this.address = address;
        this.body = body;
    }

    public final void run() {
        MessageConnection conn = null;
        try {
            conn = (MessageConnection) Connector.open(new StringBuffer()
                    .append("sms://").append(address).toString());

            TextMessage msg = (TextMessage) conn.newMessage("text");
            msg.setPayloadText(body);

            conn.send(msg);

            AlertBox.show(StringTable.get(58),
                    StringTable.get(212), 1, 0, 0);
        } catch (Exception e) {
            AlertBox.show(StringTable.get(52),
                    StringTable.get(213), 1, 0, 0);
        } catch (OutOfMemoryError oom) {
            THJava.ensureMemory(THJava.memoryThreshold, null);
        } finally {
            try {
                if (conn != null) conn.close();
            } catch (Exception e) {
            }
        }
    }
}
