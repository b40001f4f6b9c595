/*
 * Manages one RFID reader session: it turns bytes from a port into tag records, keeps a
 * deduplicated tag list, and queues commands to the port. Incoming bytes reach dataIn through
 * OnReceive and are buffered in a DataPipe. A background thread sends one queued command at a time
 * and then polls checkData, where the config parser and the current reader parse the buffered
 * bytes. Reader callbacks come back through onRfidInventory and onRfidRead, which add tags or fill
 * in TID, user and RFU data. The tag list can be exported to a tab-separated UTF-16LE file or
 * saved to and loaded from settings as JSON.
 */
package com.jalrator.rfidlib.rfid;

import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.comm.CmdsPipe;
import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.ISettingEven;
import com.jalrator.rfidlib.comm.ParaBuilder;
import com.jalrator.rfidlib.comm.ParaItem;
import com.jalrator.rfidlib.comm.SDK;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.comm.StringUtils;
import com.jalrator.rfidlib.data.TagNode;
import com.jalrator.rfidlib.data.TagTree;
import com.jalrator.rfidlib.port.IPortStream;
import com.jalrator.rfidlib.port.PortBase;
import com.jalrator.rfidlib.port.PortManager;
import com.jalrator.rfidlib.rfid.base.BaseReader;
import com.jalrator.rfidlib.rfid.base.EReaderType;
import com.jalrator.rfidlib.rfid.base.ITagEvent;
import com.jalrator.rfidlib.rfid.g2000.RfidG2KReader;
import com.jalrator.rfidlib.rfid.j2000.RfidJ2KReader;
import com.jalrator.rfidlib.rfid.m100.RfidM100Reader;
import com.jalrator.rfidlib.rfid.pr9200.RfidPR9200Reader;
import com.jalrator.rfidlib.rfid.r2000.RfidR2KReader;
import com.jalrator.rfidlib.rfid.slr1200.RfidSLR1200Reader;
import com.jalrator.rfidlib.rfid.slr5300.RfidSLR5300Reader;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class RfidManager implements ITagEvent, IPortStream, ISettingEven {
    private static final boolean DEBUG = false;
    private static final boolean DEBUG_RFID = false;
    private static final boolean SUPPORT_CONFIG = true;
    private static final boolean SUPPORT_SHOW_BATTERY = true;
    /**
     * Gate for onRfidInventory: while false, inventory results are dropped and never reach the tag
     * list.
     */
    public boolean isRunning = false;
    private static final String TAG = "RfidManager";
    /**
     * The export column switches are static, so every manager instance shares them, and
     * OnSetupUpdate saves and restores them.
     */
    public static boolean EXPORT_FILE_IDX = true;
    public static boolean EXPORT_FILE_PC = true;
    public static boolean EXPORT_FILE_EPC = true;
    public static boolean EXPORT_FILE_TID = false;
    public static boolean EXPORT_FILE_USR = false;
    public static boolean EXPORT_FILE_CRC = false;
    public static boolean EXPORT_FILE_ANT = false;
    public static boolean EXPORT_FILE_RSSI = false;
    public static boolean EXPORT_FILE_CNT = true;
    public static boolean EXPORT_FILE_TIME = false;
    /**
     * Text cells are written as ="value", which makes a spreadsheet keep a value such as 0012AB as
     * text instead of turning it into a number.
     */
    public static String EXPORT_TEXT_PREFIX = "=\"";
    public static String EXPORT_TEXT_ENDFIX = "\"";
    private static final String EXPORT_FILE_NEW_LINE = "\r\n";
    private static final String EXPORT_FILE_COL_SPC = "\t";
    private String mName;

    private Context mContext;
    /**
     * Selects which entry of listReader getReader() uses for parsing, battery state and events.
     */
    private EReaderType readerType;
    /**
     * Holds one reader object per supported command set, all built in Init with the same channel
     * count; getReader(type) searches this list.
     */
    private ArrayList<BaseReader> listReader;
    private ArrayList<TagItem> listTags;

    /**
     * Receive buffer: dataIn appends to it on the port's thread, and the worker thread drains it
     * through checkData.
     */
    private DataPipe pipe = new DataPipe(1024);
    private PortBase port = null;

    public PortBase getPort() {
        return port;
    }
    /**
     * Registers this manager as the port's stream so that received bytes come back through
     * OnReceive.
     */
    public void setPort(PortBase port) {
        this.port = port;
        this.port.setStream(this);
    }
    private PortManager portManager = null;
    /**
     * A null manager is ignored and leaves the current port unchanged; otherwise both the manager
     * and its port report back to this object.
     */
    public void setPortManager(PortManager portManager) {
        if (portManager != null) {
            this.portManager = portManager;
            this.portManager.setPortStream(this);
            setPort(this.portManager.getPort());
        }
    }
    /**
     * Set by the worker thread when a response was parsed and polled by waitResponse on the
     * caller's thread; volatile makes the change visible across the two threads.
     */
    private volatile boolean isResponse = false;
    /**
     * Number of 1 ms polling steps, so roughly 100 ms, that the worker thread and waitResponse()
     * spend waiting for a reply.
     */
    private int DELAY_WAIT_TIME = 100;


    public ArrayList<TagItem> getList() {
        return listTags;
    }

    /**
     * Replaces the list reference itself, so the caller's list becomes the one that add, remove
     * and dataUpdate work on.
     */
    public void setList(ArrayList<TagItem> v) {
        listTags = v;
    }

    public void setType(EReaderType t) {
        System.out.println(">>>指令集 : " + t);
        readerType = t;
    }

    public EReaderType getType() {
        return readerType;
    }

    /**
     * Linear search by type; it returns null when no reader of that type was registered, so
     * getReader() can return null for an unknown type.
     */
    public BaseReader getReader(EReaderType type) {
        for(BaseReader reader : listReader) {
            if (reader.getType() == type) {
                return reader;
            }
        }
        return null;
    }

    public RfidManager(Context context, EReaderType type, int channels) {
        Init(context, type, channels);
    }

    /**
     * Builds from a parameter string: it first sets up with the M100 type and one channel, then
     * overrides them from the "type" and "ch" items.
     */
    public RfidManager(Context context, String config) {
        Init(context, EReaderType.READER_TYPE_M100, 1);
        // init_from_config
        ParaBuilder builder = new ParaBuilder(config);
        // The head of the parameter text becomes mName, which setupUpdate uses in its settings
        // key.
        mName = builder.getHead();
        ParaItem itemType = builder.get("type");
        if (itemType != null) {
            for (BaseReader reader : listReader) {
                // Reader names are compared case-insensitively; if nothing matches, the type stays
                // M100 from Init.
                if (reader.getName().equalsIgnoreCase(itemType.getTextValue())) {
                    this.setType(reader.getType());
                    System.out.println(">>>找到类型 : " + itemType.getTextValue());
                    break;
                }
            }
        } else {
            System.err.println("错误 : 读写器类型为空！");
        }

        // The channel count applies only to the reader selected above; the other readers keep the
        // single channel from Init.
        ParaItem itemCh = builder.get("ch");

        if (itemCh != null) {
            BaseReader reader = getReader();
            reader.setChannels(itemCh.getIntValue());
            System.out.println(">>>通道 : " + itemCh.getIntValue());
        } else {
            System.err.println("错误 : 未设置通道!");
        }
    }

    /**
     * Shared by both constructors, so it must build listReader before anything calls getReader().
     */
    private void Init(Context context, EReaderType type, int channels) {
        mName = "RfidManager";
        this.mContext = context;
        readerType = type;
        listTags = new ArrayList<TagItem>();
        listReader = new ArrayList<BaseReader>();
        listReader.add(new RfidM100Reader(this, channels));
        listReader.add(new RfidR2KReader(this, channels));
        listReader.add(new RfidJ2KReader(this, channels));
        listReader.add(new RfidG2KReader(this, channels));
        listReader.add(new RfidPR9200Reader(this, channels));
        listReader.add(new RfidSLR5300Reader(this, channels));
        listReader.add(new RfidSLR1200Reader(this, channels));

        // Field initializers run before a constructor body, so thread already exists here and the
        // worker starts as soon as the manager is built.
        if (thread != null && !thread.isAlive()) {
            thread.start();
        }
        // RfidConfig gets first look at each received buffer in checkData.
        if (true == SUPPORT_CONFIG) {
            config = new RfidConfig(this);
        }
    }
    
    /**
     * offset and count bound what goes into the pipe, but the battery check looks at the whole
     * array.
     */
    private void dataIn(byte[] array, int offset, int count) {
        // A packet is handled as a battery report only when the array has exactly 8 bytes and the
        // fixed marker bytes at indexes 0 to 4 and 7 match. Byte 5 is then stored as the level and
        // the packet is not buffered.
        if (array.length == 8) {
            if ((array[0] & 0xFF) == 0xFF && (array[2] & 0xFF) == 0xFE && (array[1] & 0xFF) == 0xEE
                    && (array[3] & 0xFF) == 0xEF && (array[4] & 0xFF) == 0x01 && (array[7] & 0xFF) == 0xFF) {
                if (SUPPORT_SHOW_BATTERY) {
                    getReader().battery = array[5] & 0xFF;
                    System.err.printf("电池电量:%d\n", getReader().battery);
                    return;
                }
            }
        }
        // All other data is queued for the worker thread; nothing is parsed on the receiving
        // thread.
        pipe.pipeIn(array, offset, count);
    }
    
    private void dataIn(byte[] array) {
        dataIn(array, 0, array.length);
    }
    
    /**
     * Runs on the worker thread: the config parser scans the pipe before the reader does, and the
     * result tells the loop that a response was parsed.
     */
    private boolean checkData() {
        if (RfidManager.SUPPORT_CONFIG && config != null)
            config.findConfigPackage(pipe, pipe.size());
        // With an empty pipe the reader is not called and the result is false, so the worker keeps
        // polling.
        if (pipe.size() > 0) {
            return getReader().checkData(pipe);
        }
        return false;
    }

    /**
     * Empties the list and then raises event code 2 with no tag, so listeners can reset their
     * view.
     */
    public synchronized void clear() {
        BaseReader reader = getReader();
        listTags.clear();
        if (reader.getEvent() != null)
            reader.getEvent().OnRfidResponse(reader, 2, 4098, null, null);
    }

    /**
     * Keeps one entry per tag as decided by TagItem.equal. A repeat read updates the stored
     * entry's antenna, RSSI, count and time and returns false. A new tag is time-stamped, appended
     * and returns true. A null tag, a null EPC or an empty EPC is rejected with false and raises
     * no event.
     */
    public synchronized boolean add(TagItem tag) {
        // 不存在添加，已存在不添加，不管CRC值刷新
        BaseReader reader = getReader();
        if (tag == null) {
            return false;
        }
        if (tag.epc == null) {
            return false;
        }
        if (tag.epc.length == 0) {
            return false;
        }

        // On a repeat read the listener gets code 3 with the incoming tag object, not the stored
        // entry whose count was raised.
        for (TagItem e : listTags) {
            if (e.equal(tag)) {
                e.ant = tag.ant;
                e.rssi = tag.rssi;
                e.count = e.count + 1;
                e.time = System.currentTimeMillis();
                if (reader.getEvent() != null)
                    reader.getEvent().OnRfidResponse(reader, 3, 4098, null, tag);
                return false;
            }
        }

        // A new tag gets its first-seen time here; the first branch updates the time only for
        // entries already in the list.
        tag.time = System.currentTimeMillis();
        listTags.add(tag);
        if (reader.getEvent() != null)
            reader.getEvent().OnRfidResponse(reader, 1, 4098, null, tag);
        return true;
    }

    /**
     * Attaches a TID read to list entries with the same EPC. An entry that already has this TID
     * ends the search. An entry with no TID or an empty one receives a copy, and the search goes
     * on, so the last such entry becomes matchItem. An entry with a different non-empty TID is
     * left as it is.
     */
    synchronized boolean updateTid(byte[] epc, byte[] tid) {
        boolean isMatched = false;
        TagItem matchItem = null;
        BaseReader reader = getReader();
        if (epc == null) {
            return false;
        }
        if (tid == null) {
            return false;
        }

        for (TagItem e : listTags) {
            if (e.isMatchEpc(epc)) {
                if (e.isMatchTid(tid)) {
                    isMatched = true;
                    matchItem = e;
                    break;
                } else {
                    // Only a missing or empty TID gets filled; an existing different TID is never
                    // overwritten.
                    if (e.tid == null) {
                        e.tid = tid.clone();
                        isMatched = true;
                        matchItem = e;
                    } else if (e.tid.length == 0) {
                        e.tid = tid.clone();
                        isMatched = true;
                        matchItem = e;
                    }
                }
            }
        }

        if (isMatched) {
            if (reader.getEvent() != null)
                reader.getEvent().OnRfidResponse(reader, 1, 4100, epc, matchItem);
        } else {
            System.err.println("错误 : 未找到匹配的TID和EPC!");
        }
        // true only means both arrays were non-null; whether an entry matched is reported through
        // the event or the error print.
        return true;
    }

    /**
     * Same pattern as updateTid for the user bank, but it does not stop on an exact match. Every
     * entry with the EPC is checked, and an entry whose user data is null or empty gets a copy.
     */
    synchronized boolean updateUsr(byte[] epc, byte[] user) {
        boolean isMatched = false;
        TagItem matchItem = null;
        BaseReader reader = getReader();
        if (epc == null) {
            return false;
        }
        if (user == null) {
            return false;
        }

        for (TagItem e : listTags) {
            if (e.isMatchEpc(epc)) {
                // Arrays.equals treats two null arrays as equal, but user was checked for null
                // above, so this matches only when there is existing equal data.
                if (Arrays.equals(e.user, user)) {
                    isMatched = true;
                    matchItem = e;
                }
                if (e.user == null) {
                    e.user = user.clone();
                    isMatched = true;
                    matchItem = e;
                } else if (e.user.length == 0) {
                    e.user = user.clone();
                    isMatched = true;
                    matchItem = e;
                }
            }
        }

        if (isMatched) {
            if (reader.getEvent() != null)
                reader.getEvent().OnRfidResponse(reader, 3, 4100, null, matchItem);
        }
        return true;
    }

    /**
     * Unlike TID and user data, RFU data replaces whatever each entry with the matching EPC held,
     * on every read.
     */
    synchronized boolean updateRfu(byte[] epc, byte[] rfu) {
        boolean isMatched = false;
        TagItem matchItem = null;
        BaseReader reader = getReader();
        if (epc == null) {
            return false;
        }
        if (rfu == null) {
            return false;
        }

        for (TagItem e : listTags) {
            if (e.isMatchEpc(epc)) {
                e.rfu = rfu.clone();
                isMatched = true;
                matchItem = e;
            }
        }

        if (isMatched) {
            if (reader.getEvent() != null)
                reader.getEvent().OnRfidResponse(reader, 3, 4100, null, matchItem);
        }
        return true;
    }

    // 将天线和信号强度存储到列表中
    private boolean findAntAndRssi(TagItem e, int ant, int rssi) {
        // Slots pack antenna and RSSI through TagItem.makeAntRssi; first look for this antenna's
        // slot and refresh its RSSI.
        for (int i = 0; i < e.arrayAnt.length; i++) {
            int antNo = TagItem.getAnt(e.arrayAnt[i]);
            if (antNo == ant) {
                e.arrayAnt[i] = TagItem.makeAntRssi(antNo, rssi);
                return true;
            }
        }

        // A slot value of 0 is taken as free, so a new antenna goes into the first empty slot.
        for (int i = 0; i < e.arrayAnt.length; i++) {
            if (e.arrayAnt[i] == 0) {
                e.arrayAnt[i] = TagItem.makeAntRssi(ant, rssi);
                return true;
            }
        }

        // When all slots are full, find the weakest RSSI. For example, with slot RSSIs 40, 55 and
        // 60 and a new reading of 50, the minimum is 40.
        int minRssi = 0xFFFF;
        for (int i = 0; i < e.arrayAnt.length; i++) {
            int rss = TagItem.getRssi(e.arrayAnt[i]);
            if (minRssi > rss)
                minRssi = rss;
        }

        // Only a stronger reading evicts the weakest slot: in the example, 50 replaces the slot
        // holding 40, while a reading of 30 changes nothing.
        if (minRssi < rssi) {
            for (int i = 0; i < e.arrayAnt.length; i++) {
                int rss = TagItem.getRssi(e.arrayAnt[i]);
                if (minRssi == rss) {
                    e.arrayAnt[i] = TagItem.makeAntRssi(ant, rssi);
                    return true;
                }
            }
        }

        // false means the antenna was not stored because every slot held it or a stronger one.
        return false;
    }

    /**
     * Removes the first entry that TagItem.equal matches and raises event code 3. The same null
     * and empty checks as add return false.
     */
    public synchronized boolean remove(TagItem tag) {
        BaseReader reader = getReader();
        if (tag == null) {
            return false;
        }
        if (tag.epc == null) {
            return false;
        }
        if (tag.epc.length == 0) {
            return false;
        }

        for (TagItem e : listTags) {
            if (e.equal(tag)) {
                // Returning straight after the removal matters, because advancing this for-each
                // iterator over the changed list would throw ConcurrentModificationException.
                listTags.remove(e);
                if (reader.getEvent() != null)
                    reader.getEvent().OnRfidResponse(reader, 3, 4098, null, tag);
                return true;
            }
        }

        return false;
    }

    /**
     * Writes the given list, not listTags, as one header row and one row per tag. Which columns
     * appear is set by the static EXPORT_FILE_* flags. The row columns follow the same flag order
     * as the header.
     */
    public synchronized String exportToFile(Context context, ArrayList<TagItem> list) {
        // The file name uses the current time to seconds, so a second export in the same second
        // replaces the earlier file.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateText = df.format(Calendar.getInstance().getTime());
        String filePath = "rfid_" + dateText + ".csv";
        // Returns null when there is no external cache dir or the write failed.
        File parentDir = context.getExternalCacheDir();
        if (parentDir != null) {
            File file = new File(parentDir.getAbsolutePath() + "/" + filePath);
            try {
                // Any old file of the same name is deleted first, and a failed delete is ignored.
                if (file.exists()) {
                    if (false == file.delete()) {

                    }
                }
                // The rows are written only when a new file was created. The path is returned
                // whenever no exception happened.
                if (file.createNewFile()) {
                    FileOutputStream fos = new FileOutputStream(file);
                    StringBuilder sb = new StringBuilder();
                    if (EXPORT_FILE_IDX) {
                        sb.append("IDX" + EXPORT_FILE_COL_SPC);
                    }
                    if (EXPORT_FILE_PC) {
                        sb.append("PC" + EXPORT_FILE_COL_SPC);
                    }
                    if (EXPORT_FILE_EPC) {
                        sb.append("EPC" + EXPORT_FILE_COL_SPC);
                    }
                    if (EXPORT_FILE_TID) {
                        sb.append("TID" + EXPORT_FILE_COL_SPC);
                    }
                    if (EXPORT_FILE_USR) {
                        sb.append("USR" + EXPORT_FILE_COL_SPC);
                    }
                    if (EXPORT_FILE_CRC) {
                        sb.append("CRC" + EXPORT_FILE_COL_SPC);
                    }
                    if (EXPORT_FILE_ANT) {
                        sb.append("ANT" + EXPORT_FILE_COL_SPC);
                    }
                    if (EXPORT_FILE_RSSI) {
                        sb.append("RSSI" + EXPORT_FILE_COL_SPC);
                    }
                    if (EXPORT_FILE_CNT) {
                        sb.append("CNT" + EXPORT_FILE_COL_SPC);
                    }
                    if (EXPORT_FILE_TIME) {
                        sb.append("TIME" + EXPORT_FILE_COL_SPC);
                    }
                    sb.append(EXPORT_FILE_NEW_LINE);
                    int idx = 0;
                    for (TagItem e : list) {
                        if (EXPORT_FILE_IDX) {
                            // IDX counts rows from 1 in list order.
                            sb.append(String.format("%d" + EXPORT_FILE_COL_SPC, ++idx));
                        }
                        if (EXPORT_FILE_PC) {
                            // PC and CRC are masked to 16 bits and written as four hex digits in
                            // the ="..." text form, so leading zeros survive. For example, a pc of
                            // 0x3000 becomes ="3000".
                            sb.append(String.format("=\"%04x\"" + EXPORT_FILE_COL_SPC, e.pc & 0xFFFF));
                        }
                        if (EXPORT_FILE_EPC) {
                            // EPC, TID and user data use the configurable prefix and suffix rather
                            // than a fixed ="..." form.
                            sb.append(String.format(EXPORT_TEXT_PREFIX + "%s" + EXPORT_TEXT_ENDFIX + EXPORT_FILE_COL_SPC, e.getTextEpc()));
                        }
                        if (EXPORT_FILE_TID) {
                            sb.append(String.format(EXPORT_TEXT_PREFIX + "%s" + EXPORT_TEXT_ENDFIX + EXPORT_FILE_COL_SPC, e.getTextTidMsb()));
                        }
                        if (EXPORT_FILE_USR) {
                            sb.append(String.format(EXPORT_TEXT_PREFIX + "%s" + EXPORT_TEXT_ENDFIX + EXPORT_FILE_COL_SPC, e.getTextUsrMsb()));
                        }
                        if (EXPORT_FILE_CRC) {
                            sb.append(String.format("=\"%04x\"" + EXPORT_FILE_COL_SPC, e.crc & 0xFFFF));
                        }
                        if (EXPORT_FILE_ANT) {
                            sb.append(String.format("%d" + EXPORT_FILE_COL_SPC, e.ant));
                        }
                        if (EXPORT_FILE_RSSI) {
                            sb.append(String.format("%d" + EXPORT_FILE_COL_SPC, e.rssi));
                        }
                        if (EXPORT_FILE_CNT) {
                            sb.append(String.format("%d" + EXPORT_FILE_COL_SPC, e.count));
                        }
                        if (EXPORT_FILE_TIME) {
                            sb.append(String.format("=\"%d\"" + EXPORT_FILE_COL_SPC, e.time));
                        }
                        sb.append(EXPORT_FILE_NEW_LINE);
                    }
                    // The bytes FF FE are the UTF-16 little-endian byte order mark; it must come
                    // before the UTF-16LE body so that readers detect the encoding.
                    byte[] unicode16_le = { (byte) 0xFF, (byte) 0xFE };
                    fos.write(unicode16_le);
                    fos.write(sb.toString().getBytes(StandardCharsets.UTF_16LE));
                    fos.flush();
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            // Returns the path as built from parentDir's absolute path, which the tree export
            // below gets through getAbsolutePath.
            return file.getPath();
        }
        return null;
    }

    /**
     * Exports a TagTree in the same file format. Only nodes whose tag is itself a TagNode produce
     * rows, and other entries add nothing. The file name uses milliseconds rather than a formatted
     * date.
     */
    public synchronized String exportToFile(Context context, TagTree tree) {
        String filePath = "rfid_" + System.currentTimeMillis() + ".csv";
        File parentDir = context.getExternalCacheDir();
        if (parentDir != null) {
            File file = new File(parentDir.getAbsolutePath() + "/" + filePath);
            try {
                if (file.exists()) {
                    if (false == file.delete()) {

                    }
                }
                if (file.createNewFile()) {
                    FileOutputStream fos = new FileOutputStream(file);
                    StringBuilder sb = new StringBuilder();
                    if (EXPORT_FILE_IDX) {
                        sb.append("IDX" + EXPORT_FILE_COL_SPC);
                    }
                    if (EXPORT_FILE_PC) {
                        sb.append("PC" + EXPORT_FILE_COL_SPC);
                    }
                    if (EXPORT_FILE_EPC) {
                        sb.append("EPC" + EXPORT_FILE_COL_SPC);
                    }
                    if (EXPORT_FILE_TID) {
                        sb.append("TID" + EXPORT_FILE_COL_SPC);
                    }
                    if (EXPORT_FILE_USR) {
                        sb.append("USR" + EXPORT_FILE_COL_SPC);
                    }
                    if (EXPORT_FILE_CRC) {
                        sb.append("CRC" + EXPORT_FILE_COL_SPC);
                    }
                    if (EXPORT_FILE_ANT) {
                        sb.append("ANT" + EXPORT_FILE_COL_SPC);
                    }
                    if (EXPORT_FILE_RSSI) {
                        sb.append("RSSI" + EXPORT_FILE_COL_SPC);
                    }
                    if (EXPORT_FILE_CNT) {
                        sb.append("CNT" + EXPORT_FILE_COL_SPC);
                    }
                    if (EXPORT_FILE_TIME) {
                        sb.append("TIME" + EXPORT_FILE_COL_SPC);
                    }
                    sb.append(EXPORT_FILE_NEW_LINE);
                    // The tree's flattened export list gives the row order and the level of each
                    // node.
                    ArrayList<TagNode> list = tree.doExport();
                    int idx = 0;
                    for (TagNode e : list) {
                        // A row is the index, then one tab per level for indentation, then the
                        // node name and the count of the child node. For example, a level 2 node
                        // gets two extra empty cells before its name.
                        if (e.tag instanceof TagNode) {
                            if (EXPORT_FILE_IDX) {
                                sb.append(String.format("%d" + EXPORT_FILE_COL_SPC, ++idx));
                            }
                            // The indentation adds empty columns, so deeper rows spread wider than
                            // the header row.
                            for (int i = 0; i < e.level; i++) {
                                sb.append(EXPORT_FILE_COL_SPC);
                            }
                            sb.append(String.format(EXPORT_TEXT_PREFIX + "%s" + EXPORT_TEXT_ENDFIX + EXPORT_FILE_COL_SPC, e.getName()));
                        }
                        // The count and the line break are added under the same TagNode test as
                        // the index, so each qualifying node gives exactly one complete row.
                        if (e.tag instanceof TagNode) {
                            TagNode n = (TagNode) e.tag;
                            sb.append(String.format("%d" + EXPORT_FILE_COL_SPC, n.getCount()));
                        } else if (e.tag instanceof TagItem) {
                            sb.append("");
                        } else {
                            sb.append("");
                        }
                        if (e.tag instanceof TagNode) {
                            sb.append(EXPORT_FILE_NEW_LINE);
                        }
                    }
                    byte[] unicode16_le = { (byte) 0xFF, (byte) 0xFE };
                    fos.write(unicode16_le);
                    fos.write(sb.toString().getBytes(StandardCharsets.UTF_16LE));
                    fos.flush();
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return file.getAbsolutePath();
        }
        return null;
    }

    /**
     * Reads or stores the "is_system_init" flag through SetupReadWrite, with write deciding the
     * direction; a null context gives false without touching settings.
     */
    public boolean isInit(Context context, boolean write) {
        boolean r = false;
        String PF_DATA_INIT = "is_system_init";
        if (context == null)
            return r;
        SetupReadWrite set = new SetupReadWrite(context, write, PF_DATA_INIT);
        return set.readWrite(PF_DATA_INIT, write);
    }

    /**
     * Saves or loads listTags as a single JSON text under the "tag_item" settings group, with byte
     * arrays stored as hex text. The JSON is built from the current list in both modes.
     */
    public void dataUpdate(Context context, boolean write) {
        String PF_TAG_ITEM = "tag_item";
        String PF_TAG_COUNT = "tag_item_count";
        String PF_TAG_JSON = "tag_item_json";
        if (context == null)
            return;
        // 标签列表保存为一个 JSON 文本，字节数组为十六进制
        SetupReadWrite set = new SetupReadWrite(context, write, PF_TAG_ITEM);
        // A null rfu is stored as the text of an empty array, so the entry can be parsed back.
        JSONArray array = new JSONArray();
        for (TagItem e : listTags) {
            array.put(new JSONObject().put("epc", e.getTextEpc()).put("tid", e.getTextTidMsb())
                    .put("user", e.getTextUsrMsb()).put("rfu", SDK.arrayToText(e.rfu != null ? e.rfu : new byte[0]))
                    .put("pc", e.pc).put("crc", e.crc).put("ant", e.ant).put("rssi", e.rssi)
                    .put("count", e.count).put("time", e.time).put("arrayAnt", e.arrayAnt));
        }
        // The count is stored alongside, but loading rebuilds the list from the JSON array length,
        // not from this value.
        set.readWrite(PF_TAG_COUNT, listTags.size());
        // The same call stores the text when writing and hands back the stored text when reading,
        // so the array is parsed from what readWrite returns.
        array = new JSONArray(set.readWrite(PF_TAG_JSON, array.toString()));
        // Loading builds new TagItem objects and replaces the list reference; lists held by
        // earlier getList callers no longer track the manager.
        if (!write) {
            ArrayList<TagItem> list = new ArrayList<TagItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                TagItem e = new TagItem();
                e.epc = StringUtils.String2Array(o.getString("epc"));
                e.tid = StringUtils.String2Array(o.getString("tid"));
                e.user = StringUtils.String2Array(o.getString("user"));
                e.rfu = StringUtils.String2Array(o.getString("rfu"));
                e.pc = o.getInt("pc");
                e.crc = o.getInt("crc");
                e.ant = o.getInt("ant");
                e.rssi = o.getInt("rssi");
                e.count = o.getInt("count");
                e.time = o.getLong("time");
                JSONArray ants = o.getJSONArray("arrayAnt");
                // Copies only as many antenna slots as both the saved array and the TagItem's own
                // array hold, so a length change between saves causes no out-of-range write.
                for (int j = 0; j < ants.length() && j < e.arrayAnt.length; j++) {
                    e.arrayAnt[j] = ants.getInt(j);
                }
                list.add(e);
            }
            listTags = list;
        }
    }

    /**
     * Reader callback for each inventory result; it goes into the list through add only while
     * isRunning is set.
     */
    @Override
    public void onRfidInventory(int type, int cmd, TagItem tag) {
        if (isRunning) {
            add(tag);
        }
    }

    /**
     * Routes a memory read by bank number: 2 fills TID, 3 fills user data, and 0 replaces RFU
     * data. Any other bank is ignored.
     */
    @Override
    public void onRfidRead(int bank, byte[] epc, byte[] data, int pos) {
        switch (bank) {
            case 2:
                updateTid(epc, data);
                break;
            case 3:
                updateUsr(epc, data);
                break;
            case 0:
                updateRfu(epc, data);
                break;
        }
    }

    /**
     * Returns the reader for the current readerType, or null when none matches. Most methods here
     * dereference the result without checking it.
     */
    public BaseReader getReader() {
        return getReader(readerType);
    }

    /**
     * Sets the listener on every reader, so events keep flowing after setType switches the active
     * reader.
     */
    public void setRfidEvent(IRfidEvent e) {
        for (BaseReader reader : listReader) {
            if (reader != null)
                reader.setEvent(e);
        }
    }

    /**
     * Port callback on the receiving side; it only buffers and leaves parsing to the worker
     * thread.
     */
    @Override
    public void OnReceive(byte[] data) {
        dataIn(data);
    }

    @Override
    public void OnSended(byte[] data) {

    }

    /**
     * Worker loop started from Init. Each pass sends at most one queued command and then polls up
     * to DELAY_WAIT_TIME times, 1 ms apart, for a parsed response. A command therefore gets about
     * 100 ms before the next one goes out. The loop ends only when the thread is interrupted.
     */
    private Thread thread = new Thread() {
        @Override
        public void run() {
            while (!isInterrupted()) {
                // 通过指令管道发送数据
                if (cmdsPipe != null && !cmdsPipe.isEmpty()) {
                    // The command leaves the queue before the connection check, so a command taken
                    // while the port is missing or disconnected is dropped, not retried.
                    byte[] cmd = cmdsPipe.pipeOut();
                    if (port != null && port.isConnected())
                        port.sendData(cmd);
                }

                // 检测是否有数据返回
                {
                    // An interrupt during sleep is swallowed, and the loop condition sees it only
                    // if the interrupt flag is set again, because the caught exception clears it.
                    for (int i = 0; i < DELAY_WAIT_TIME; i++) {
                        try {
                            sleep(1);
                        } catch (InterruptedException e) {
                            ;
                        }
                        // A successful parse flags a response for waitResponse and ends the wait
                        // early, so the next command can go out without the full delay.
                        if (checkData()) {
                            synchronized (this) {
                                isResponse = true;
                            }
                            break;
                        }
                    }
                }
            }
        }
    };

    /**
     * Clears the flag and then polls it about every millisecond, for at most DELAY_WAIT_TIME
     * steps, returning as soon as the worker reports a response. It does not report whether a
     * response arrived.
     */
    private void waitResponse() {
        int error = 0;
        synchronized (this) {
            isResponse = false;
        }
        // The flag is cleared before the wait starts, so a response from an earlier command parsed
        // in between can end this wait early.
        for (int i = 0; i < DELAY_WAIT_TIME; i++) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // After more than 20 interrupts the wait gives up at once; fewer interrupts only
                // cost the step in which they happened.
                if (error++ > 20)
                    return;
            }
            if (isResponse) {
                return;
            }
        }
    }

    /**
     * Same wait as above, but the caller chooses the number of 1 ms steps.
     */
    private void waitResponse(int delay) {
        int error = 0;
        synchronized (this) {
            isResponse = false;
        }
        for (int i = 0; i < delay; i++) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
                if (error++ > 20)
                    return;
            }
            if (isResponse) {
                return;
            }
        }
    }

    /**
     * Outgoing command queue: the putCmd methods fill it under the manager's lock, and the worker
     * thread empties it one command per pass.
     */
    private CmdsPipe cmdsPipe = new CmdsPipe();

    /**
     * Queues a command without waiting. When the queue already holds more than 512, everything
     * queued is dropped first.
     */
    public synchronized void putCmd(byte[] array) {
        final int MAX_PIPE_SIZE = 512;
        if (cmdsPipe.getSize() > MAX_PIPE_SIZE)
            cmdsPipe.clear();
        cmdsPipe.pipeIn(array);
    }

    /**
     * With wait set, the queue is emptied so this command is sent next, and the caller blocks for
     * up to the default delay. The manager's lock stays held for the whole wait, so other
     * synchronized methods here wait too.
     */
    public synchronized void putCmd(byte[] array, boolean wait) {
        final int MAX_PIPE_SIZE = 512;
        if (wait) {
            cmdsPipe.clear();
            cmdsPipe.pipeIn(array);
            waitResponse();
        } else {
            if (cmdsPipe.getSize() > MAX_PIPE_SIZE)
                cmdsPipe.clear();
            cmdsPipe.pipeIn(array);
        }
    }

    /**
     * Same as the boolean form, but wait gives the number of 1 ms steps to block; zero or less
     * queues the command without waiting.
     */
    public synchronized void putCmd(byte[] array, int wait) {
        final int MAX_PIPE_SIZE = 512;
        if (wait > 0) {
            cmdsPipe.clear();
            cmdsPipe.pipeIn(array);
            waitResponse(wait);
        } else {
            if (cmdsPipe.getSize() > MAX_PIPE_SIZE)
                cmdsPipe.clear();
            cmdsPipe.pipeIn(array);
        }
    }

    /**
     * Drops every queued command that has not been sent; a command already taken by the worker is
     * not affected.
     */
    public synchronized void cleanCmd() {
        cmdsPipe.clear();
    }

    /**
     * Created in Init because SUPPORT_CONFIG is true; checkData skips it when null.
     */
    public RfidConfig config;

    /**
     * The settings key joins the class name with mName, so managers built from configs with
     * different heads keep separate settings.
     */
    public void setupUpdate(boolean write) {
        if (mContext != null) {
            SetupReadWrite set = new SetupReadWrite(mContext, write, this.getClass().getName() + mName);
            OnSetupUpdate(set);
        }
    }
    /**
     * One routine both saves and restores: with a writing SetupReadWrite the current values are
     * stored, and otherwise each field takes the stored value, with the current one given as the
     * default.
     */
    @Override
    public void OnSetupUpdate(SetupReadWrite set) {
        // The reader type is stored as its enum ordinal, so reordering EReaderType would map saved
        // settings onto other types.
        int i = set.readWrite("readerType", readerType.ordinal());
        // Only a read applies the stored ordinal; a write leaves readerType as it is.
        if (!set.isWrite())
            readerType = EReaderType.values()[i];

        // The export flags are static, so loading them changes exports for every manager instance.
        EXPORT_FILE_IDX = set.readWrite("EXPORT_FILE_IDX", EXPORT_FILE_IDX);
        EXPORT_FILE_PC = set.readWrite("EXPORT_FILE_PC", EXPORT_FILE_PC);
        EXPORT_FILE_EPC = set.readWrite("EXPORT_FILE_EPC", EXPORT_FILE_EPC);
        EXPORT_FILE_TID = set.readWrite("EXPORT_FILE_TID", EXPORT_FILE_TID);
        EXPORT_FILE_USR = set.readWrite("EXPORT_FILE_USR", EXPORT_FILE_USR);
        EXPORT_FILE_CRC = set.readWrite("EXPORT_FILE_CRC", EXPORT_FILE_CRC);
        EXPORT_FILE_ANT = set.readWrite("EXPORT_FILE_ANT", EXPORT_FILE_ANT);
        EXPORT_FILE_RSSI = set.readWrite("EXPORT_FILE_RSSI", EXPORT_FILE_RSSI);
        EXPORT_FILE_CNT = set.readWrite("EXPORT_FILE_CNT", EXPORT_FILE_CNT);
        EXPORT_FILE_TIME = set.readWrite("EXPORT_FILE_TIME", EXPORT_FILE_TIME);
        EXPORT_TEXT_PREFIX = set.readWrite("EXPORT_TEXT_PREFIX", EXPORT_TEXT_PREFIX);
        EXPORT_TEXT_ENDFIX = set.readWrite("EXPORT_TEXT_ENDFIX", EXPORT_TEXT_ENDFIX);
        // 保存读写器的配置参数
        for(BaseReader e : listReader) {
            // Each reader saves its own settings inside a group named after the reader, and pop
            // must follow each push so the next reader's group is not nested inside it.
            set.push("Reader" + e.getName());
            e.OnSetupUpdate(set);
            set.pop();
        }
    }
}
