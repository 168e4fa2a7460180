package server;

import android.net.Uri;

import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.LocalStore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// Stand-in for the app's Cloud Function exportDataNew, over the Firestore stand-in (LocalStore) and
// the Storage stand-in: writes one of the event's lists (guests, seating tables, timeline, playlist)
// as a real Excel (.xlsx) or Word (.docx) file with Apache POI, stores it in Storage under
// export/event<N>/<type>-<milliseconds>.<format> and adds {type, format, date, file} to the "list"
// of events/event<N>/export/list, which the Export screen lists, shares and deletes.
public class ExportFunctions {

    static final Map<String, String> TITLES = new HashMap<>();

    static {
        TITLES.put("guests", "Guests");
        TITLES.put("tables", "Seating plan");
        TITLES.put("timeline", "Timeline");
        TITLES.put("playlist", "Playlist");
    }

    /**
     * data: {type, format, eventNumber, language, milliseconds}. Answers {file: its link}, or
     * {error: "user"} for a caller outside the event, {error: "viewer"} for a viewer (userId 1),
     * {error: "type"} for an unknown list or format.
     */
    static Map<String, Object> exportDataNew(Map<String, Object> data, String uid) {
        String eventNumber = AccessFunctions.member(data.get("eventNumber"), uid);
        if (eventNumber == null) {
            return AccessFunctions.error("user");
        }
        Object userId = FirebaseAuth.getInstance().getCustomUserClaims(uid).get("userId");
        if (userId == null || ((Number) userId).intValue() == 1) {
            return AccessFunctions.error("viewer");
        }
        String type = String.valueOf(data.get("type"));
        String format = String.valueOf(data.get("format"));
        if (!TITLES.containsKey(type) || !Arrays.asList("xlsx", "docx").contains(format)) {
            return AccessFunctions.error("type");
        }
        String event = "events/event" + eventNumber;
        List<List<Object>> rows = rows(event, type);

        File file;
        try {
            file = File.createTempFile("export", "." + format);
            try (OutputStream out = new FileOutputStream(file)) {
                if (format.equals("xlsx")) {
                    writeXlsx(TITLES.get(type), rows, out);
                } else {
                    writeDocx(TITLES.get(type), rows, out);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        long milliseconds = ((Number) data.get("milliseconds")).longValue();
        String path = "export/event" + eventNumber + "/" + type + "-" + milliseconds + "." + format;
        FirebaseStorage.getInstance().getReference().child(path).putFile(Uri.fromFile(file),
                new StorageMetadata.Builder().setContentType(format.equals("xlsx")
                        ? "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                        : "application/vnd.openxmlformats-officedocument.wordprocessingml.document").build());
        file.delete();
        // The Storage stand-in keeps its objects under java.io.tmpdir/firebase-storage.
        String link = Uri.fromFile(new File(new File(System.getProperty("java.io.tmpdir"), "firebase-storage"), path)).toString();

        Map<String, Object> entry = new HashMap<>();
        entry.put("type", type);
        entry.put("format", format);
        entry.put("date", new Timestamp(new Date(milliseconds)));
        entry.put("file", link);
        Map<String, Object> holder = LocalStore.read(event + "/export/list");
        List<Object> list = holder == null || holder.get("list") == null ? new ArrayList<>() : (List<Object>) holder.get("list");
        list.add(entry);
        Map<String, Object> fields = new HashMap<>();
        fields.put("list", list);
        LocalStore.write(event + "/export/list", fields, true);

        Map<String, Object> answer = new HashMap<>();
        answer.put("file", link);
        return answer;
    }

    /** A header row, then one row per item of the list, in the order the app shows them. */
    static List<List<Object>> rows(String event, String type) {
        List<List<Object>> rows = new ArrayList<>();
        List<Map<String, Object>> guests = list(event + "/guests/list");
        List<Map<String, Object>> tables = list(event + "/guests/tables");
        if (type.equals("guests")) {
            rows.add(Arrays.asList("Name", "Guests", "Kids", "Status", "Table"));
            guests.sort((a, b) -> text(a.get("name")).compareToIgnoreCase(text(b.get("name"))));
            for (Map<String, Object> guest : guests) {
                String table = "";
                for (Map<String, Object> item : tables) {
                    if (text(item.get("id")).equals(text(guest.get("table")))) {
                        table = text(item.get("title"));
                    }
                }
                rows.add(Arrays.asList(text(guest.get("name")), number(guest.get("guests")), number(guest.get("kids")),
                        text(guest.get("status")), table));
            }
        } else if (type.equals("tables")) {
            rows.add(Arrays.asList("Number", "Table", "Seats", "Guests"));
            tables.sort((a, b) -> Double.compare(number(a.get("number")), number(b.get("number"))));
            for (Map<String, Object> table : tables) {
                List<String> names = new ArrayList<>();
                for (Map<String, Object> guest : guests) {
                    if (text(table.get("id")).equals(text(guest.get("table")))) {
                        names.add(text(guest.get("name")));
                    }
                }
                Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
                rows.add(Arrays.asList(number(table.get("number")), text(table.get("title")), number(table.get("size")),
                        String.join(", ", names)));
            }
        } else if (type.equals("timeline")) {
            rows.add(Arrays.asList("Time", "Event", "Notes", "Timeline"));
            List<Map<String, Object>> events = list(event + "/timeline/list");
            events.sort((a, b) -> date(a).compareTo(date(b)));
            SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
            for (Map<String, Object> item : events) {
                String at = item.get("dateTimezone") != null ? text(item.get("dateTimezone")) : time.format(date(item));
                rows.add(Arrays.asList(at, text(item.get("title")), text(item.get("notes")), number(item.get("timeline"))));
            }
        } else {
            rows.add(Arrays.asList("Track", "Artist", "Playlist"));
            for (Map<String, Object> track : list(event + "/playlist/list")) {
                rows.add(Arrays.asList(text(track.get("track")), text(track.get("artist")), number(track.get("playlist"))));
            }
        }
        return rows;
    }

    static void writeXlsx(String title, List<List<Object>> rows, OutputStream out) throws IOException {
        try (XSSFWorkbook book = new XSSFWorkbook()) {
            XSSFSheet sheet = book.createSheet(title);
            for (int r = 0; r < rows.size(); r++) {
                XSSFRow row = sheet.createRow(r);
                for (int c = 0; c < rows.get(r).size(); c++) {
                    Object value = rows.get(r).get(c);
                    if (value instanceof Double) {
                        row.createCell(c).setCellValue((Double) value);
                    } else {
                        row.createCell(c).setCellValue(String.valueOf(value));
                    }
                }
            }
            book.write(out);
        }
    }

    static void writeDocx(String title, List<List<Object>> rows, OutputStream out) throws IOException {
        try (XWPFDocument document = new XWPFDocument()) {
            document.createParagraph().createRun().setText(title);
            XWPFTable table = document.createTable(rows.size(), rows.get(0).size());
            for (int r = 0; r < rows.size(); r++) {
                XWPFTableRow row = table.getRow(r);
                for (int c = 0; c < rows.get(r).size(); c++) {
                    Object value = rows.get(r).get(c);
                    row.getCell(c).setText(value instanceof Double ? String.valueOf(Math.round((Double) value)) : String.valueOf(value));
                }
            }
            document.write(out);
        }
    }

    static List<Map<String, Object>> list(String docPath) {
        Map<String, Object> holder = LocalStore.read(docPath);
        return holder == null || holder.get("list") == null ? new ArrayList<>() : (List<Map<String, Object>>) holder.get("list");
    }

    static String text(Object value) {
        return value == null ? "" : value.toString();
    }

    static Double number(Object value) {
        try {
            return value == null ? 0.0 : Double.parseDouble(value.toString());
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    static Date date(Map<String, Object> item) {
        return item.get("date") instanceof Timestamp ? ((Timestamp) item.get("date")).toDate() : new Date(0);
    }
}
