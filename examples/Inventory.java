/*
 * Example: runs the inventory loop of one reader on one port for three seconds, prints each tag
 * event, then the tag list, exports it and exits. Run from the built classes:
 *
 *   java -cp target/classes examples/Inventory.java "r1,type=R2000,ch=1" "UART,path=/dev/pts/5"
 */
import com.jalrator.rfidlib.RfidSystem;
import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.rfid.RfidManager;
import com.jalrator.rfidlib.rfid.TagItem;

import java.io.File;

public class Inventory {
    public static void main(String[] args) throws Exception {
        Context context = new Context(new File("rfid-export"));
        RfidSystem system = new RfidSystem(context, args[0], args[1],
                (reader, type, cmd, param, obj) -> {
                    if (obj instanceof TagItem) {
                        System.out.println((type == 1 ? "new tag    " : "repeat tag ") + ((TagItem) obj).getTextEpc());
                    }
                },
                (type, even, code, obj, message) -> System.out.println(type + " " + even));
        if (!system.getPortManager().getPort().isConnected()) {
            System.out.println("no connection: " + args[1]);
            System.exit(1);
        }
        system.start();
        Thread.sleep(3000);
        system.stop();
        RfidManager manager = system.getRfidManager();
        for (TagItem e : manager.getList()) {
            System.out.println(e.getTextEpc() + " count " + e.count + " ant " + e.ant + " rssi " + e.rssi);
        }
        System.out.println("exported to " + manager.exportToFile(context, manager.getList()));
        System.exit(0);
    }
}
