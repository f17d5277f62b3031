/*
 * A ListView that shows one conversation topic either as a sequence of comic-style cuts (TOON) or
 * as chat rows (TALK), kept in the adapter's element list. readTopic clears the list and loads the
 * newest JSON files from the topic's graphy/ or message/ directory, refresh prepends older pages
 * when the list comes to rest at its top, and AppendTopic and speakingAboutStory add new messages
 * at the end. These methods share the fields path, cursor, remain, numberOfGrahpy and lastMessage,
 * and type must be set before readTopic because it chooses the directory, row kinds and drawing.
 * In TALK mode a half-transparent background bitmap, resolved through TTElement, is drawn behind
 * the rows. toString and toJSONObject export the loaded elements as a text transcript plus a list
 * of attached media.
 */
package net.welvabex.android.sketchbook;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;

import net.fenvedex.android.util.JSONUtil;
import net.welvabex.android.app.R;
import net.welvabex.android.info.IStatus;
import net.welvabex.android.network.TTElement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view is its own scroll listener, so it can load older pages when scrolled to the top. It is
 * also its own SketchPaper callback, so it can refresh rows when a paper reloads. As a TTElement
 * download listener, it can apply background textures that arrive after setBackgroundID has
 * returned.
 */
@SuppressLint("NewApi")
public class Sketchbook extends ListView implements AbsListView.OnScrollListener, SketchPaper.Callback, TTElement.OnDownloadListener {
    /**
     * Single owner of the element list; every loader, the export methods and the ListView itself
     * read the same LinkedList through this adapter.
     */
    private Adapter adapter = new Adapter();
    /**
     * Directory read by the last readTopic, ending in "graphy/" or "message/"; refresh lists it
     * again, and toString takes the topic key from it.
     */
    private String path = "";
    /**
     * Number of files found by readTopic; in TOON mode speakingAboutStory increments it for each
     * new cut and uses it as that cut's lineup key, so new cuts continue the file index sequence.
     */
    private int numberOfGrahpy = 0;

    /**
     * Background id; setBackgroundID turns null into "", and "" selects the default background
     * resource.
     */
    private String background = "";
    /**
     * Only drawn by onDraw in TALK mode; replaced whenever a texture is resolved, otherwise left
     * as it was.
     */
    private BitmapDrawable backgroundDrawable = null;

    /**
     * Number of the last message file already shown; AppendTopic resumes from the next number, and
     * a negative value makes AppendTopic do nothing.
     */
    public void setLastMessage(int value) {
        this.lastMessage = value;
    }

    public int getElementsSize() {
        return adapter.elements.size();
    }

    /**
     * In TOON mode the id is only stored. In TALK mode it is resolved into backgroundDrawable,
     * either synchronously or later through onDownloadCompleted, since this view is passed as the
     * download listener.
     */
    public void setBackgroundID(String background) {
        // The previous id is kept so that setting the same id again does not reload the bitmap.
        String previous = this.background;

        this.background = background;
        if(this.background == null)
            this.background = "";

        switch(type) {
        case TOON:
            break;

        case TALK:
            // Reload is skipped only when the id is unchanged and a drawable already exists; an
            // unchanged id with no drawable yet retries the lookup.
            if(previous.equals(this.background) && this.backgroundDrawable != null)
                break;

            // An empty id means the default background resource; if that resource is not a
            // BitmapDrawable, backgroundDrawable keeps its previous value.
            if(this.background.length() <= 0) {
                Drawable drawable = this.getContext().getResources().getDrawable(R.drawable.common_image_default_background);
                if(drawable instanceof BitmapDrawable) {
                    // The bitmap is wrapped in a new drawable so the alpha of 128 out of 255 is
                    // applied to this view's drawable rather than to the one handed out by the
                    // resources.
                    this.backgroundDrawable = new BitmapDrawable(((BitmapDrawable)drawable).getBitmap());
                    this.backgroundDrawable.setAlpha(128);
                    this.invalidate();
                }
                break;
            }

            {
                // The lookup may return null or an element of another type, and in either case the
                // current drawable is kept.
                TTElement element = TTElement.getElement(this.getContext(), this.background, this);
                if(element != null
                        && element.getType() == TTElement.Type.BACKGROUND) {
                    JSONArray textures = JSONUtil.getSafeArray(element.getStatus(), "textures");
                    if(textures != null) {
                        int size = textures.length();
                        // The first texture entry with a name supplies the bitmap. Any exception,
                        // such as a missing name or data that is not a BitmapDrawable, stops the
                        // search and leaves the previous drawable unchanged.
                        for(int index = 0; index < size; ++index) {
                            try {
                                String name = textures.getJSONObject(index).getString("name");
                                if(name == null)
                                    continue;

                                this.backgroundDrawable = new BitmapDrawable(((BitmapDrawable)element.getData(name)).getBitmap());
                                this.backgroundDrawable.setAlpha(128);
                                this.invalidate();
                                break;
                            }
                            catch (Exception e) {
                                break;
                            }
                        }
                    }
                }
            }
            break;
        }
    }

    public String getBackgroundID() {
        return this.background;
    }

    /**
     * Created in the constructor; supplies the current user's key, which decides own versus other
     * chat rows and lastMessage, and the media file path used by Talk rows and toJSONObject.
     */
    private IStatus status = null;

    /**
     * 대화 타입
     */
    public static enum Type {
        TOON(0),
        TALK(1);

        public int value;

        private Type() {}
        private Type(int value) {
            this.value = value;
        }
    }

    /**
     * Chooses the storage directory, paging size, row view types and whether a background is
     * drawn; changing it after readTopic leaves elements built for the old type.
     */
    public Type type = Type.TOON;

    /**
     * 신문 진열 정보
     *
     * @see Lineup
     */
    public String lineup = "";

    /**
     * Page size: TOON loads this many cuts per page; TALK's first page is four times this (20 by
     * default); refresh always pages by this number.
     */
    public int minimumActivated = 5;
    public int maximumActivated = 50;
    /**
     * cursor is the index, in the name-sorted file list, of the oldest loaded file, and remain is
     * how many older files are still unloaded; refresh consumes remain from the end toward index
     * 0.
     */
    public int cursor = 0;
    public int remain = 0;

    /**
     * Replaces the list with the newest page of the topic. For example, 12 cut files with
     * minimumActivated 5 give cursor 7, load indexes 7 to 11, and leave remain 7. The method then
     * sets lastMessage and the background from the topic, notifies the adapter and scrolls to the
     * end.
     */
    public void readTopic(Topic topic) {
        this.cursor = 0;
        this.remain = 0;

        this.lineup = topic.getStatus().lineup;

        // Removing the list's own contents from itself empties it.
        adapter.elements.removeAll(adapter.elements);

        switch(this.type) {
        case TOON:
            {
                String graphyPath = topic.getPath() + "graphy/";
                File graphyPathFile = new File(graphyPath);
                // Subdirectories are filtered out here; the TALK listing below applies no filter.
                File[] files = graphyPathFile.listFiles(new OnlyFileFilter());
                this.path = graphyPath;
                // A missing directory leaves the list empty and goes on to update lastMessage,
                // the background and the scroll position.
                if(files == null) {
                    this.numberOfGrahpy = 0;
                    break;
                }

                LinkedList<File> sortedFiles = new LinkedList<>();
                sortedFiles.addAll(Arrays.asList(files));
                // Sorting by name gives chronological order only for equal-width names. Ten-digit
                // zero-padded names like those AppendTopic reads keep the order numeric:
                // "0000000009.message" sorts before "0000000010.message".
                Collections.sort(sortedFiles, new Comparator<File>() {
                    @Override
                    public int compare(File file1, File file2) {
                        return file1.getName().compareTo(file2.getName());
                    }
                });

                this.numberOfGrahpy = sortedFiles.size();

                // Start of the newest page, clamped at 0 when there are fewer files than a page.
                int cursor = sortedFiles.size() - this.minimumActivated;
                if(cursor < 0)
                    cursor = 0;

                DataInputStream dis = null;
                int added = 0;

                try {
                    // Stops after a full page or at the last file, so 3 files load indexes 0 to 2.
                    while(added < this.minimumActivated && cursor + added < sortedFiles.size()) {
                        File input = sortedFiles.get(cursor + added);

                        dis = new DataInputStream(new FileInputStream(input));
                        // The buffer is sized from the file length, so the whole file is read as
                        // one UTF-8 JSON document.
                        byte[] buffer = new byte[(int)input.length()];

                        dis.read(buffer);
                        dis.close();

                        JSONObject dic = new JSONObject(new String(buffer, "UTF-8"));

                        Element element = new Element();
                        element.paper = new Cut(this.getContext());
                        element.graphy = new Graphy(dic);

                        adapter.elements.add(element);

                        // The lineup is keyed by the absolute file index, the same key refresh
                        // uses, so a cut gets the same lineup whichever method loads it.
                        String lineup = net.welvabex.android.sketchbook.Lineup.lineupForKey(this.lineup, cursor + added);

                        ((Cut)element.paper).setLineup(net.welvabex.android.sketchbook.Lineup.lineupForKey(lineup));
                        element.paper.setCallback(this);

                        // Every message of the cut is laid out before layout and apply(false) run,
                        // so the paper is fully prepared before the adapter shows it.
                        for(Message m : element.graphy.getMessages())
                            element.paper.generateLayout(m);
                        element.paper.layout();
                        element.paper.apply(false);

                        ++added;
                    }
                }
                catch(Exception e) {
                    // Any failure ends the page early, keeping the cuts already added. When no
                    // stream has been opened yet, the inner catch absorbs the failed close.
                    try {
                        dis.close();
                    }
                    catch(Exception e2) {}
                }

                // remain counts files older than the page, regardless of how many actually loaded:
                // 12 files give 7, and 3 files give 0.
                int remain = sortedFiles.size() - this.minimumActivated;
                if(remain < 0)
                    remain = 0;

                // The local cursor and remain shadow the fields and are copied to them only after
                // the loop.
                this.cursor = cursor;
                this.remain = remain;
            }
            break;

        case TALK:
            {
                String messagePath = topic.getPath() + "message/";
                File[] files = new File(messagePath).listFiles();
                this.path = messagePath;
                if(files == null) {
                    this.numberOfGrahpy = 0;
                    break;
                }

                LinkedList<File> sortedFiles = new LinkedList<>();
                sortedFiles.addAll(Arrays.asList(files));
                Collections.sort(sortedFiles, new Comparator<File>() {
                    @Override
                    public int compare(File file1, File file2) {
                        return file1.getName().compareTo(file2.getName());
                    }
                });

                // The first chat page is four pages deep. With 30 message files and
                // minimumActivated 5, cursor is 10, indexes 10 to 29 load, and remain is 10.
                int maximum = this.minimumActivated * 4;

                this.numberOfGrahpy = sortedFiles.size();

                int cursor = sortedFiles.size() - maximum;
                if(cursor < 0)
                    cursor = 0;

                DataInputStream dis = null;

                // Each file has its own try, but a failure still breaks the loop, so later files
                // of the page are not loaded.
                for(int index = 0; index < maximum; ++index) {
                    try {
                        if(cursor + index < sortedFiles.size()) {
                            File input = sortedFiles.get(cursor + index);

                            dis = new DataInputStream(new FileInputStream(input));
                            byte[] buffer = new byte[(int)input.length()];

                            dis.read(buffer);
                            dis.close();

                            JSONObject dic = new JSONObject(new String(buffer, "UTF-8"));

                            Element element = new Element();
                            element.message = new Message(dic);

                            adapter.elements.add(element);
                        }
                        else
                            break;
                    }
                    catch(Exception e) {
                        try {
                            dis.close();
                        }
                        catch(Exception e2) {}
                        break;
                    }
                }

                int remain = sortedFiles.size() - maximum;
                if(remain < 0)
                    remain = 0;

                this.cursor = cursor;
                this.remain = remain;
            }
            break;
        }

        // This runs for both types and also after an empty or missing directory, so lastMessage
        // and the background always follow the topic.
        this.setLastMessage(topic.getLastMessageName(this.status.getUserKey()));
        this.setBackgroundID(topic.status.background);

        adapter.notifyDataSetChanged();

        this.scrollToLast();
    }

    /**
     * -1 until readTopic or setLastMessage sets it; AppendTopic requires a non-negative value.
     */
    public int lastMessage = -1;

    /**
     * Reads message files numbered after lastMessage in sequence, where lastMessage 41 leads to
     * "0000000042.message". Each file is appended through speakingAboutStory, and the scan
     * continues until a file cannot be opened.
     */
    public void AppendTopic(Topic topic) {
        if(this.lastMessage >= 0) {
            String messagePath = topic.getPath() + "message/";
            int index = this.lastMessage;

            while(true) {
                // The pre-increment tries the number after the one last seen, and it also advances
                // past a skipped file.
                String filename = messagePath + String.format("%010d.message", ++index);

                File input = new File(filename);

                DataInputStream dis = null;

                try {
                    dis = new DataInputStream(new FileInputStream(input));
                    byte[] buffer = new byte[(int)input.length()];

                    dis.read(buffer);
                    dis.close();

                    JSONObject dic = new JSONObject(new String(buffer, "UTF-8"));
                    Message message = new Message(dic);

                    this.speakingAboutStory(message);

                    // lastMessage moves only after a successful append, so it records the highest
                    // number actually shown.
                    this.lastMessage = index;
                }
                catch(Exception e) {
                    // a file that could not be opened ends the scan; an unreadable one is skipped
                    try {
                        dis.close();
                    }
                    catch(Exception e2) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Inserts a date separator when dateString, in epoch milliseconds, falls on a different date
     * from the last element under the locale's short date format. The separator is a "tag" message
     * whose text is the new date in long form plus time. Both strings go through Long.parseLong,
     * so a non-numeric value throws NumberFormatException to the caller.
     */
    public void updateDate(String dateString) {
        if(adapter.elements.size() > 0) {
            String lastString = null;

            switch(this.type) {
            case TOON:
                {
                    // In TOON mode the last cut's creation time is compared, not that of its last
                    // message.
                    Element element = adapter.elements.getLast();
                    lastString = element.graphy.getCreated();
                }
                break;
            case TALK:
                {
                    Element element = adapter.elements.getLast();
                    lastString = element.message.created;
                }
                break;
            }

            if(lastString != null) {
                DateFormat longDateFormat = android.text.format.DateFormat.getDateFormat(this.getContext());
                Date newDate = new Date(Long.parseLong(dateString));
                Date lastDate = new Date(Long.parseLong(lastString));
                String newDateString = longDateFormat.format(newDate);
                String lastDateString = longDateFormat.format(lastDate);

                // Comparing formatted strings rather than timestamps means two times on the same
                // day never produce a separator, while midnight crossings do.
                if(!newDateString.equals(lastDateString)) {
                    DateFormat longDateFormat2 = android.text.format.DateFormat.getLongDateFormat(this.getContext());
                    DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this.getContext());

                    Message newMessage = new Message();
                    newMessage.style = "tag";
                    // The tag carries the previous element's timestamp as created, while its text
                    // shows the new date.
                    newMessage.created = lastString;
                    newMessage.story = longDateFormat2.format(newDate) + " " + timeFormat.format(newDate);

                    speakingAboutStory(newMessage);
                }
            }
        }
    }

    /**
     * Appends with animation; AppendTopic and updateDate use this form.
     */
    public void speakingAboutStory(Message message) {
        this.speakingAboutStory(message, true);
    }

    /**
     * 대사를 말한다.
     * @param message 대사
     */
    public void speakingAboutStory(Message message, Boolean animated) {
        Element element = null;

        if(adapter.elements.size() > 0)
            element = adapter.elements.getLast();

        switch(this.type) {
        case TOON:
            while(true) {
                // The list is empty, or the previous cut returned a remainder, so a new cut is
                // created with the list's current width and a lineup keyed by numberOfGrahpy, the
                // index it takes among the cut files.
                if(element == null) {
                    element = new Element();
                    element.paper = new Cut(this.getContext());
                    adapter.elements.add(element);

                    element.paper.applyWidth(this.getWidth());

                    String lineup = net.welvabex.android.sketchbook.Lineup.lineupForKey(this.lineup, this.numberOfGrahpy);

                    ((Cut)element.paper).setLineup(net.welvabex.android.sketchbook.Lineup.lineupForKey(lineup));
                    element.paper.setCallback(this);
                    ++this.numberOfGrahpy;
                }

                Graphy.Result result = element.graphy.addMessage(message);

                // A message naming a background switches the view to it; a message without one is
                // stamped with the current background, which mutates the passed Message object.
                if(message.background != null && message.background.length() > 0)
                    this.setBackgroundID(message.background);

                if(this.background != null && this.background.length() > 0
                        && (message.background == null || message.background.length() <= 0))
                    message.background = this.background;

                // showLastBadge runs only when something was painted into this cut.
                if(result.current != null) {
                    element.paper.paintIn(result.current, animated);
                    ((Cut)element.paper).showLastBadge();
                }
                if(result.remain == null)
                    break;
                else {
                    element = null;
                    message = result.remain;
                }
            }
            break;

        case TALK:
            {
                Element newElement = new Element();
                newElement.message = message;
                adapter.elements.add(newElement);

                if(message.background != null && message.background.length() > 0)
                    this.setBackgroundID(message.background);

                if(this.background != null && this.background.length() > 0
                        && (message.background == null || message.background.length() <= 0))
                    message.background = this.background;
            }
            break;
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * 이전 내용을 읽는다.
     */
    public void refresh() {
        int wanted = this.minimumActivated;

        this.cursor = this.remain - wanted;
        if(this.cursor < 0) {
            this.cursor = 0;
            wanted = this.remain;
        }

        // cursor and remain advance before any file is read, so a later early return keeps the
        // advanced values without notifying the adapter.
        this.remain -= wanted;

        if(wanted <= 0)
            return;

        int added = 0;

        switch(this.type) {
        case TOON:
            {
                File graphyPathFile = new File(this.path);
                File[] files = graphyPathFile.listFiles(new OnlyFileFilter());
                if(files == null) return;

                LinkedList<File> sortedFiles = new LinkedList<>();
                sortedFiles.addAll(Arrays.asList(files));
                Collections.sort(sortedFiles, new Comparator<File>() {
                    @Override
                    public int compare(File file1, File file2) {
                        return file1.getName().compareTo(file2.getName());
                    }
                });

                DataInputStream dis = null;

                try {
                    for(int index = 0; index < wanted; ++index) {
                        // Offsets run downward from the newest file of the page, so with cursor 2
                        // and wanted 5 they go 6, 5, 4, 3, 2. Each addFirst therefore leaves the
                        // list in ascending order.
                        int offset = this.cursor + wanted - 1 - index;
                        if(offset >= 0) {
                            File input = sortedFiles.get(offset);

                            dis = new DataInputStream(new FileInputStream(input));
                            byte[] buffer = new byte[(int)input.length()];

                            dis.read(buffer);
                            dis.close();

                            JSONObject dic = new JSONObject(new String(buffer, "UTF-8"));

                            Element element = new Element();
                            element.paper = new Cut(this.getContext());
                            element.graphy = new Graphy(dic);

                            adapter.elements.addFirst(element);

                            // The same absolute-index lineup key as readTopic keeps a cut's layout
                            // stable across loads.
                            String lineup = net.welvabex.android.sketchbook.Lineup.lineupForKey(this.lineup, offset);

                            ((Cut)element.paper).setLineup(net.welvabex.android.sketchbook.Lineup.lineupForKey(lineup));
                            element.paper.setCallback(this);

                            for(Message m : element.graphy.getMessages())
                                element.paper.generateLayout(m);
                            element.paper.layout();
                            element.paper.apply(false);

                            ++added;
                        }
                        else
                            break;
                    }
                }
                catch(Exception e) {
                    // A failure stops the page, keeping the cuts already prepended; remain has
                    // already been reduced by the full wanted count.
                    try {
                        dis.close();
                    }
                    catch(Exception e2) {}
                }
            }
            break;

        case TALK:
            {
                File[] files = new File(this.path).listFiles();
                if(files == null) return;

                LinkedList<File> sortedFiles = new LinkedList<>();
                sortedFiles.addAll(Arrays.asList(files));
                Collections.sort(sortedFiles, new Comparator<File>() {
                    @Override
                    public int compare(File file1, File file2) {
                        return file1.getName().compareTo(file2.getName());
                    }
                });

                DataInputStream dis = null;

                for(int index = 0; index < wanted; ++index) {
                    try {
                        // The TALK page follows the same descending order as the TOON branch,
                        // prepending plain message rows.
                        int offset = this.cursor + wanted - 1 - index;
                        if(offset >= 0) {
                            File input = sortedFiles.get(offset);

                            dis = new DataInputStream(new FileInputStream(input));
                            byte[] buffer = new byte[(int)input.length()];

                            dis.read(buffer);
                            dis.close();

                            JSONObject dic = new JSONObject(new String(buffer, "UTF-8"));

                            Element element = new Element();
                            element.message = new Message(dic);

                            adapter.elements.addFirst(element);

                            ++added;
                        }
                        else
                            break;
                    }
                    catch(Exception e) {
                        try {
                            dis.close();
                        }
                        catch(Exception e2) {}
                        break;
                    }
                }
            }
            break;
        }

        adapter.notifyDataSetChanged();
        // The row that was first before the prepend now sits at index added, so selecting it keeps
        // the same content on screen instead of jumping to the new top.
        this.setSelection(added);
    }

    /**
     * Each paper is asked to repaint, and the adapter rebuilds rows so the repainted papers are
     * shown; elements without a paper, such as plain TALK rows, are skipped.
     */
    public void repainting() {
        for(Element element : adapter.elements) {
            if(element.paper != null)
                element.paper.requestPainting();
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * 마지막 칸으로 이동한다.
     */
    public void scrollToLast() {
        this.setSelection(adapter.elements.size());
    }

    @Override
    public String toString() {
        String bufferString = "";

        // Takes the second-to-last path segment: "/x/abc/message/" yields "abc".
        String key = this.path.replaceAll(".*/([^/]*)/[^/]*/$", "$1");

        Topic topic = new Topic(this.getContext(), key, this.status.getUserKey());

        bufferString = bufferString + this.getContext().getString(R.string.talk_write_head);

        int index = 0;

        // Each name gets the suffix string. With three receivers A, B and C the result is
        // "A<suffix>, B<suffix><separator>C<suffix>". With two it is
        // "A<suffix><separator>B<suffix>", and with one it is just the name.
        for(Topic.Receiver receiver : topic.getStatus().receivers) {
            String name = receiver.nickname;

            if(topic.getStatus().receivers.size() > 1
                    && index == topic.getStatus().receivers.size() - 1) {
                bufferString = bufferString + this.getContext().getString(R.string.talk_write_separator);
            }

            bufferString = bufferString + name + this.getContext().getString(R.string.talk_sir_name);
            if(topic.getStatus().receivers.size() > 0 && index < topic.getStatus().receivers.size() - 2) {
                bufferString = bufferString + ", ";
            }

            index++;
        }


        // The header date is the moment of export, not the time of any message.
        DateFormat longDateFormat = android.text.format.DateFormat.getLongDateFormat(this.getContext());
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this.getContext());
        String dateString = longDateFormat.format(new Date()) + " " + timeFormat.format(new Date());

        bufferString = bufferString + this.getContext().getString(R.string.talk_write_tail) + "\r\n";
        bufferString = bufferString + this.getContext().getString(R.string.talk_write_date) + " : " + dateString + "\r\n";
        bufferString = bufferString + "\r\n\r\n";

        for(Element element : adapter.elements) {
            switch(this.type) {
            case TOON:
                // In TOON mode every message of every cut is visited in stored order.
                for(Message message : element.graphy.getMessages()) {
                    if(message.style.equals("tag")) {
                        bufferString = bufferString + "\r\n";
                        bufferString = bufferString + message.story + "\r\n";
                    }

                    if(message.style.equals("story")) {
                        // Story messages that carry data, meaning media, are left out of the text;
                        // toJSONObject lists them in datas instead.
                        if(message.data == null) {
                            DateFormat messageDateFormat = android.text.format.DateFormat.getMediumDateFormat(this.getContext());
                            DateFormat messageTimeFormat = android.text.format.DateFormat.getTimeFormat(this.getContext());

                            // created must be epoch milliseconds, and a non-numeric value throws
                            // NumberFormatException out of toString.
                            Date date = new Date(Long.parseLong(message.created));

                            String bufferDateString = messageDateFormat.format(date) + " " + messageTimeFormat.format(date);

                            bufferString = bufferString + bufferDateString + " " + message.nickname + " : " + message.story + "\r\n";
                        }
                    }
                }
                break;

            case TALK:
                {
                    Message message = element.message;

                    if(message.style.equals("tag")) {
                        bufferString = bufferString + "\r\n";
                        bufferString = bufferString + message.story + "\r\n";
                    }

                    if(message.style.equals("story")) {
                        if(message.data == null) {
                            DateFormat messageDateFormat = android.text.format.DateFormat.getMediumDateFormat(this.getContext());
                            DateFormat messageTimeFormat = android.text.format.DateFormat.getTimeFormat(this.getContext());

                            Date date = new Date(Long.parseLong(message.created));

                            String bufferDateString = messageDateFormat.format(date) + " " + messageTimeFormat.format(date);

                            bufferString = bufferString + bufferDateString + " " + message.nickname + " : " + message.story + "\r\n";
                        }
                    }
                }
                break;
            }
        }

        return bufferString;
    }

    /**
     * @return  {
     *              "text" : "텍스트",
     *              "datas" : [
     *                  {"path" : "파일 경로", "type" : "미디어 타입"}
     *              ]
     *          }
     */
    public JSONObject toJSONObject() {
        JSONObject result = new JSONObject();
        JSONArray datas = new JSONArray();

        String path = this.status.getFilePath();

        try {
            result.put("text", this.toString());
            result.put("datas", datas);

            for(Element element : adapter.elements) {
                switch(this.type) {
                case TOON:
                    {
                        Graphy graphy = element.graphy;

                        for(Message message : graphy.getMessages()) {
                            if(message.data != null) {
                                JSONObject data = new JSONObject();
                                data.put("path", path + JSONUtil.getSafeString(message.data, "key") + "/" + JSONUtil.getSafeString(JSONUtil.getSafeObject(message.data, "original"), "filename"));
                                data.put("type", JSONUtil.getSafeString(JSONUtil.getSafeObject(message.data, "original"), "type"));

                                datas.put(data);
                            }
                        }
                    }
                    break;

                case TALK:
                    {
                        Message message = element.message;

                        if(message.data != null) {
                            JSONObject data = new JSONObject();
                            data.put("path", path + JSONUtil.getSafeString(message.data, "key") + "/" + JSONUtil.getSafeString(JSONUtil.getSafeObject(message.data, "original"), "filename"));
                            data.put("type", JSONUtil.getSafeString(JSONUtil.getSafeObject(message.data, "original"), "type"));

                            datas.put(data);
                        }
                    }
                    break;
                }
            }

            return result;
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * One list row: in TOON mode a cut paper with its graphy; in TALK mode a message, with a paper
     * created lazily in getView for tag rows. graphy and message start as new objects, so neither
     * is null unless reassigned.
     */
    private class Element {
        public SketchPaper paper;
        public Graphy graphy = new Graphy();
        public Message message = new Message();
    }

    private class Adapter extends BaseAdapter  {
        public Adapter() {
            super();
        }

        /**
         * Ordered oldest first; readTopic and speakingAboutStory append, refresh uses addFirst,
         * and getLast is used as the newest element.
         */
        public LinkedList<Element> elements = new LinkedList<>();

        public int getCount() {
            return elements.size();
        }

        public Object getItem(int position) {
            return elements.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * In TALK mode the view types are 0 for own chat rows, 1 for other people's rows and 3 for
         * date tags; the count must exceed every type number the adapter returns.
         */
        public int getViewTypeCount() {
            switch(Sketchbook.this.type) {
            case TOON:
                return 1;

            case TALK:
                return 4;
            }

            return 1;
        }

        /**
         * Tags are checked first, so a tag in TALK mode is type 3 whoever sent it. Other TALK rows
         * compare the teller with the current user's key to choose between 0 and 1.
         */
        public int getItemViewType(int position) {
            Element element = elements.get(position);
            if(element.message != null && element.message.style.equals("tag"))
                return 3;

            switch(Sketchbook.this.type) {
            case TOON:
                return 2;

            case TALK:
                if(element.message != null) {
                    if(element.message.teller.equals(Sketchbook.this.status.getUserKey()))
                        return 0;
                    else
                        return 1;
                }

                return 2;
            }

            return 2;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            Element element = elements.get(position);

            switch(Sketchbook.this.type) {
            // TOON rows are FrameLayouts that host the element's paper; a recycled FrameLayout is
            // emptied so it holds only this row's paper.
            case TOON:
                if(convertView == null) {
                    FrameLayout frameLayout = new FrameLayout(parent.getContext());
                    frameLayout.setTag("2");

                    convertView = frameLayout;
                }
                else {
                    if(convertView instanceof FrameLayout) {
                        ((FrameLayout)convertView).removeAllViews();
                    }
                    else {
                        FrameLayout frameLayout = new FrameLayout(parent.getContext());
                        frameLayout.setTag("2");

                        convertView = frameLayout;
                    }
                }

                if(element.paper != null) {
                    // A paper is painted at most once here, at the parent's width; onSizeChanged
                    // and repainting handle later width changes.
                    if(!element.paper.isPainted()) {
                        element.paper.applyWidth(parent.getWidth());
                        element.paper.painting();
                    }

                    // A view may have only one parent, and addView throws IllegalStateException if
                    // the paper is still attached to the row it last appeared in, so it is
                    // detached first.
                    ViewParent parentView = element.paper.getParent();
                    if(parentView != null && parentView instanceof ViewGroup)
                        ((ViewGroup)parentView).removeAllViews();

                    // The row takes the paper's intrinsic size, so onReload must notify the
                    // adapter when that size changes.
                    FrameLayout.LayoutParams parameter = new FrameLayout.LayoutParams(element.paper.getIntrinsicWidth(), element.paper.getIntrinsicHeight());
                    parameter.gravity = Gravity.NO_GRAVITY;

                    ((FrameLayout)convertView).addView(element.paper, parameter);
                }

                view = convertView;
                break;

            case TALK:
                {
                    // string is the tag a recycled view must carry to be reused for types 0 and 1;
                    // any other tag causes a new view to be created.
                    int type = this.getItemViewType(position);
                    String string = "";
                    switch(type) {
                    case 0:
                        string = "0";
                        break;

                    case 1:
                        string = "1";
                        break;

                    default:
                        break;
                    }

                    if(convertView == null) {
                        switch(type) {
                        case 0:
                            convertView = new Talk(Sketchbook.this.getContext());
                            convertView.setTag("0");
                            ((Talk)convertView).setResource(R.layout.cell_chatting_this);
                            break;
                        case 1:
                            convertView = new Talk(Sketchbook.this.getContext());
                            convertView.setTag("1");
                            ((Talk)convertView).setResource(R.layout.cell_chatting_that);
                            break;
                        case 3:
                            convertView = new FrameLayout(parent.getContext());
                            convertView.setTag("3");
                            break;
                        default:
                            break;
                        }
                    }
                    else {
                        // A recycled view of the wrong kind is replaced rather than reconfigured,
                        // because Talk rows and tag FrameLayouts have different content.
                        if(!convertView.getTag().equals(string)) {
                            switch(type) {
                            case 0:
                                convertView = new Talk(Sketchbook.this.getContext());
                                convertView.setTag("0");
                                ((Talk)convertView).setResource(R.layout.cell_chatting_this);
                                break;
                            case 1:
                                convertView = new Talk(Sketchbook.this.getContext());
                                convertView.setTag("1");
                                ((Talk)convertView).setResource(R.layout.cell_chatting_that);
                                break;
                            case 3:
                                convertView = new FrameLayout(parent.getContext());
                                convertView.setTag("3");
                                break;
                            default:
                                break;
                            }
                        }
                    }

                    // Chat rows receive the status file path together with the message; tag rows
                    // get a Cut built lazily from the message and then attached as in TOON mode.
                    if(convertView instanceof Talk) {
                        ((Talk)convertView).setMessage(Sketchbook.this.status.getFilePath(), element.message);
                    }
                    else if(convertView instanceof FrameLayout){
                        if(element.paper == null) {
                            element.paper = new Cut(Sketchbook.this.getContext());
                            element.paper.generateLayout(element.message);
                        }

                        if(!element.paper.isPainted()) {
                            element.paper.applyWidth(parent.getWidth());
                            element.paper.painting();
                        }

                        ViewParent parentView = element.paper.getParent();
                        if(parentView != null && parentView instanceof ViewGroup)
                            ((ViewGroup)parentView).removeAllViews();

                        FrameLayout.LayoutParams parameter = new FrameLayout.LayoutParams(element.paper.getIntrinsicWidth(), element.paper.getIntrinsicHeight());
                        parameter.gravity = Gravity.NO_GRAVITY;

                        ((FrameLayout) convertView).addView(element.paper, parameter);
                    }

                    view = convertView;
                }
                break;
            }

            return view;
        }
    }

    public Sketchbook(Context context) {
        this(context, null);
    }

    public Sketchbook(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Creates the IStatus, sets this view as scroll listener and the adapter as data source, and
     * makes the cache hint, divider and selector transparent. On API 11 and later, where
     * setLayerType exists, the view is switched to software rendering.
     */
    public Sketchbook(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        status = new IStatus(context);
        this.setOnScrollListener(this);
        this.setAdapter(this.adapter);

        this.setCacheColorHint(0);
        this.setDivider(new ColorDrawable(0));
        this.setSelector(new ColorDrawable(0));

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Accepts regular files only, so the TOON listings ignore directories.
     */
    public static class OnlyFileFilter implements FileFilter {
        public boolean accept(File pathname) {
            return pathname.isFile();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Only width changes matter: every paper gets the new width and a repaint request, while
     * height-only changes leave papers alone.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if(w != oldw) {
            for(Element element : adapter.elements) {
                if(element.paper != null) {
                    element.paper.applyWidth(this.getWidth());
                    element.paper.requestPainting();
                }
            }
        }
    }

    /**
     * super.onDraw runs before the rows, which View.draw paints afterwards in dispatchDraw, so the
     * background appears behind the list content.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        switch(this.type) {
        case TOON:
            break;

        case TALK:
            {
                if(this.backgroundDrawable != null) {
                    float fromWidth = this.backgroundDrawable.getIntrinsicWidth();
                    float fromHeight = this.backgroundDrawable.getIntrinsicHeight();

                    float toWidth = -1;
                    float toHeight = -1;

                    float rate = 1.0f;

                    // The background is scaled to cover the view. For a 1920×1080 view and a
                    // 400×300 bitmap, rate 4.8 gives 1920×1440, which already covers the height.
                    // For a 1080×1920 view and a 500×500 bitmap, rate 3.84 gives 1920×1920, which
                    // covers the width.
                    if(this.getWidth() > this.getHeight()) {
                        rate = this.getWidth() / fromWidth;
                        toWidth = fromWidth * rate;
                        toHeight = fromHeight * rate;

                        if(toHeight < this.getHeight()) {
                            rate = this.getHeight() / fromHeight;
                            toWidth = fromWidth * rate;
                            toHeight = fromHeight * rate;
                        }
                    }
                    else {
                        rate = this.getHeight() / fromHeight;
                        toWidth = fromWidth * rate;
                        toHeight = fromHeight * rate;

                        if(toWidth < this.getWidth()) {
                            rate = this.getWidth() / fromWidth;
                            toWidth = fromWidth * rate;
                            toHeight = fromHeight * rate;
                        }
                    }

                    float offsetX = SketchPaper.irisout(this.getWidth(), toWidth);
                    // The bottom edge is aligned with the view, so extra height is cropped from
                    // the top; in the 1920×1080 example offsetY is -360.
                    float offsetY = this.getHeight() - toHeight;

                    this.backgroundDrawable.setBounds((int)offsetX, (int)offsetY, (int)(offsetX + toWidth), (int)(offsetY + toHeight));
                    this.backgroundDrawable.draw(canvas);
                }
            }
            break;
        }
    }

    /**
     * Last first-visible index reported by onScroll; onScrollStateChanged reads it.
     */
    int firstVisibleItem;

    /**
     * {@inheritDoc}
     */
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if(this.firstVisibleItem == 0 && scrollState == 0)
            this.refresh();
    }

    /**
     * {@inheritDoc}
     */
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.firstVisibleItem = firstVisibleItem;
    }

    @Override
    public void onReload(SketchPaper sketchPaper) {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDownloadCompleted(TTElement element) {
        if(element.getType() == TTElement.Type.BACKGROUND) {
            JSONArray textures = JSONUtil.getSafeArray(element.getStatus(), "textures");
            if(textures != null) {
                int size = textures.length();
                for(int index = 0; index < size; ++index) {
                    try {
                        String name = textures.getJSONObject(index).getString("name");
                        if(name == null)
                            continue;

                        this.backgroundDrawable = new BitmapDrawable(((BitmapDrawable)element.getData(name)).getBitmap());
                        this.backgroundDrawable.setAlpha(128);
                        break;
                    }
                    catch (Exception e) {
                        break;
                    }
                }
            }
            this.postInvalidate();
        }
    }

    @Override
    public void onDownloadFailed(Exception e) {

    }
}
