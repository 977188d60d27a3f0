/*
 * Keeps a client-side cache of audit log records fetched page by page from a server URL and
 * assembles fixed-height pages of their text for display. getBlock sends a query of the form
 * mode=pos, parses the HTML reply into per-record text, links neighbouring record positions in
 * followMap and precedeMap, and derives each record's ordinal index in the file from the top,
 * bottom or an already indexed neighbour. browseAudit and searchFor walk those links, fetching
 * more blocks whenever a link is missing, and leave the page bounds in beforeVal and afterVal for
 * the next move. A background thread refreshes the bottom of the file every 30 seconds, and map
 * updates run under retrievalMutex.
 */
import java.awt.TextField;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;

/**
 * Record positions are opaque longs chosen by the server; ordinal indices (0 .. recsInFile-1) are
 * learned lazily and may stay unknown for records that were never fetched near an anchor.
 */
class AuditCache implements Runnable {
    /**
     * Receives progress and error messages, since failed fetches are reported here and not thrown.
     */
    private TextField               statusField;
    /**
     * Maps record position to its formatted text; the first text seen for a position is kept.
     */
    private Hashtable   posToText;
    /**
     * Maps a position to the position of the record after it; precedeMap holds the same links in
     * the opposite direction.
     */
    private Hashtable   followMap;
    private Hashtable   precedeMap;
    /**
     * Maps a position to its ordinal index in the file; indexToPos is the inverse and both are
     * always written together.
     */
    private Hashtable   posToIndex;
    private Hashtable   indexToPos;

    /**
     * Lock held while a fetched block is merged into the maps and by several accessors, so the
     * background refresh and UI calls do not interleave their updates.
     */
    private Object                  retrievalMutex;
    /**
     * The refresh thread, or null when none is running; start and stop use null to decide whether
     * a thread exists.
     */
    private Thread                  killme;

    private URL                   urlBase;

    /**
     * Position of the first record in the file, or -1 until a "top" block has been fetched.
     */
    private long                         topVal;
    /**
     * Position of the last record in the file, or -1 until a "bottom" block has been fetched.
     */
    private long                         bottomVal;
    /**
     * Position of the first record on the current page; afterVal is the last one.
     */
    private long                         beforeVal;
    private long                         afterVal;
    /**
     * Record count reported by the server's "nrecs" meta tag, or 0 when the tag is absent.
     */
    private int                          recsInFile;
    /**
     * Ordinal of the first line on the current page, kept in step by browseAudit.
     */
    private int                          posInFile;
    /**
     * Page height in records; starts at 1 so a page is never empty.
     */
    private int                          visibleLines;
    private String                       auditText;
    private boolean                 m_searching;
    private boolean                 searchSucceeded;
    private int                          searchDelta;

    /**
     * Every position field starts at -1, meaning unknown, so the first browse must fetch from the
     * server.
     */
    public AuditCache(URL urlBase, TextField statusField) {
        this.urlBase = urlBase;
        this.statusField = statusField;
        posToText = new Hashtable();
        followMap = new Hashtable();
        precedeMap = new Hashtable();
        posToIndex = new Hashtable();
        indexToPos = new Hashtable();
        retrievalMutex = new Object();
        visibleLines = 1;
        auditText = "";
        beforeVal = -1;
        afterVal = -1;
        topVal = -1;
        bottomVal = -1;
        m_searching = false;
    }

    /**
     * Starts the refresh thread only if none is running, so repeated calls do not create duplicate
     * threads.
     */
    public void start() {
        if (killme == null) {
            killme = new Thread(this);
            killme.start();
        }
    }

    /**
     * Interrupting wakes the thread from its sleep so the loop in run ends; clearing the field
     * lets start create a new thread later.
     */
    public void stop() {
        if (killme != null) {
            killme.interrupt();
            killme = null;
        }
    }

    public void run() {
        // Sleeps first, so the first refresh happens 30 seconds after start; an interrupt makes
        // doze return false and ends the loop.
        while (doze(30000)) {
            try {
                // Passing false for updateState refreshes the file's bottom and record count
                // without moving the page the user is looking at.
                getBlock(urlBase, "bottom", -1, "", false);
            } catch (UnauthException e) {
                // Losing authorisation ends the refresh thread for good.
                stop();
                return;
            }
        }
    }

    /**
     * Returns true after a full sleep and false if the sleep was interrupted.
     */
    private boolean doze(int millis) {
        boolean                          keepGoing;

        keepGoing = true;
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            keepGoing = false;
        }
        return keepGoing;
    }

    /**
     * Same refresh as the background loop, leaving page bounds untouched.
     */
    private void updateBottom() throws UnauthException {
        getBlock(urlBase, "bottom", -1, "", false);
    }

    public boolean browseAudit(URL url, String mode, long pos) throws UnauthException {
        return browseAudit(url, mode, pos, "");
    }

    /**
     * Plain read, unlike getRecsInFile, which reads under the lock.
     */
    public int recsInFile() { return recsInFile; }

    /**
     * Builds the page text for a move and returns false when the move cannot be made, such as an
     * unknown mode or a position whose neighbour the server does not supply. Each branch picks a
     * start position and a direction; backward moves first step back to the page's first record,
     * then the page is read forward through followMap, fetching blocks on demand.
     */
    public boolean browseAudit(URL url, String mode, long pos, String search) throws UnauthException {
        Long                    start;
        Long                    stop;
        boolean                         forward;

        if (mode.compareTo("top") == 0) {
            // Fetches the first block only when topVal is still unknown; a second check catches a
            // server reply that did not supply it.
            if (topVal < 0) {
                getBlock(url, "top", 0);
                if (topVal < 0) {
                    return(false);
                }
            }
            start = new Long(topVal);
            forward = true;
            posInFile = 0;
        } else if (mode.compareTo("bottom") == 0) {
            // Starting at the last record and walking backward puts the final page flush with the
            // end of the file.
            if (bottomVal < 0) {
                getBlock(url, "bottom", 0);
            }
            if (bottomVal < 0) {
                return(false);
            }
            start = new Long(bottomVal);
            forward = false;
            // For example, 100 records and a 20-line page give a first line at ordinal 80; files
            // shorter than a page clamp to 0.
            posInFile = Math.max(recsInFile - visibleLines, 0);
        } else if (mode.compareTo("before") == 0) {
            // pos is normally the first record of the current page; its predecessor becomes the
            // last line of the new page.
            if (precedeMap.containsKey(new Long(pos)) == false) {
                getBlock(url, "before", pos);
            }
            if (precedeMap.containsKey(new Long(pos)) == false) {
                return(false);
            }
            forward = false;
            start = (Long)precedeMap.get(new Long(pos));
            // Clamped at 0, so moving back from the first page stays at ordinal 0.
            posInFile = Math.max(posInFile - visibleLines, 0);
        } else if (mode.compareTo("after") == 0) {
            // pos is normally the last record of the current page; its follower becomes the first
            // line of the new page.
            if (followMap.containsKey(new Long(pos)) == false) {
                getBlock(url, "after", pos);
            }
            if (followMap.containsKey(new Long(pos)) == false) {
                return(false);
            }
            forward = true;
            start = (Long)followMap.get(new Long(pos));
            posInFile = posInFile + visibleLines;
        } else if (mode.compareTo("search") == 0) {
            // searchFor fetches with updateState set, which overwrites the page bounds, so they
            // are saved here.
            long oldBeforeVal = beforeVal;
            long oldAfterVal = afterVal;
            // The search starts after the first record of the current page; a result of 0 or less
            // counts as not found.
            start = new Long(searchFor(search, beforeVal));
            if (start.longValue() <= 0) {
                // a failed search leaves the page where it was
                beforeVal = oldBeforeVal;
                afterVal = oldAfterVal;
                return false;
            }
            forward = true;
            // Gives -1 if the found record's index could not be derived.
            posInFile = indexOfPos(start.longValue());
        } else {
            return(false);
        }

        // Walking backwards: step back to the first record of the page
        if (forward == false) {
            // Takes visibleLines-1 steps back, so the start record ends up as the page's last
            // line; with 5 lines and start at the bottom, four steps back reach the first line.
            stop = start;
            for (int i = 1; i < visibleLines; i++) {
                if (precedeMap.containsKey(stop) == false) {
                    getBlock(url, "before", stop.longValue());
                }
                if (precedeMap.containsKey(stop) == false) {
                    // At the start of the file no predecessor exists, so the page begins at the
                    // earliest record reached.
                    break;
                }
                stop = (Long)precedeMap.get(stop);
            }
            start = stop;
        }

        String                           s;
        String                           returnString;
        int                         pageIndex;

        returnString = new String("");
        pageIndex = 0;
        stop = start;
        // Appends one record's text per line, fetching the following block when a link is missing;
        // the walk ends early at the end of the file, leaving a short page.
        while (pageIndex < visibleLines) {
            s = (String)posToText.get(stop);
            returnString += s;
            if (++pageIndex < visibleLines) {
                if (followMap.containsKey(stop) == false) {
                    getBlock(url, "after", stop.longValue());
                }
                if (followMap.containsKey(stop) == false) {
                    break;
                }
                stop = (Long)followMap.get(stop);
            }
        }

        // The page bounds let the next "before" or "after" move start from this page.
        beforeVal = start.longValue();
        afterVal = stop.longValue();
        auditText = new String(returnString);

        return(true);
    }

    /**
     * Public fetch that also updates the page bounds and search result fields.
     */
    public void getBlock(URL url, String mode, long pos) throws UnauthException {
        getBlock(url, mode, pos, "", true);
    }

    /**
     * Fetches one block of records for the given mode and position and merges it into the cache.
     * Network or URL errors are shown in the status field and the call returns without changing
     * anything; a "Not available." reply throws UnauthException before any state is touched.
     * Besides the text and links, it sets the record count, the top or bottom anchor for those
     * modes, and indices for as many records as can be derived.
     */
    private void getBlock(URL url, String mode, long pos, String search, boolean updateState) throws UnauthException {
        readurl                 surl;
        long                    firstPos;
        long                    lastPos;
        String                           response;
        String                          query;

        firstPos = 0;
        lastPos = 0;
        try {
            // For example, mode "after", position 5120 and search "7" give the query
            // "?after=5120&search=7"; the search text is appended as given, so callers pass it
            // already encoded.
            query = mode + "=" + pos;
            if (search.length() > 0) {
                query += "&search=" + search;
            }
            surl = new readurl(url, "?" + query);
        } catch (MalformedURLException e) {
            statusField.setText("MalformedURLException: " + e);
            return;
        }

        // Retrieve URL Data
        try {
            response = surl.getUrlText();
        } catch (IOException e) {
            statusField.setText("IOException: " + e);
            return;
        }

        if (response.indexOf("<b><em>Not available.</em></b>") >= 0) {
            throw new UnauthException();
        }

        // Everything from parsing to index filling happens under the lock so readers never see a
        // block half merged.
        synchronized (retrievalMutex) {
            // Store the text of each <li> record and link it to the record before it
            getAuditLines(response);

      // Retrieve the range of records on this page
      // and gather basic metadata...
            firstPos = findHrefValue(response, "before", -1);
            // The reply's paging links carry the block's bounds: the "before" link holds its first
            // record and the "after" link its last, each -1 when missing.
            lastPos = findHrefValue(response, "after", -1);
            recsInFile = findMetaValue(response, "nrecs", 0);
            if (updateState) {
                // Only calls that update state record whether the server reported a match, which
                // searchFor reads after its fetch.
                searchSucceeded = findMetaValue(response, "found", "no").compareTo("yes") == 0;
                searchDelta = findMetaValue(response, "afterstart", 0);
            }

            if (updateState) {
                beforeVal = firstPos;
                afterVal = lastPos;
            }
            // Anchors are set before the index walks below, so getIndex can give the top record
            // index 0 and the bottom record recsInFile-1 within this same call.
            if (mode.compareTo("bottom") == 0) {
                bottomVal = lastPos;
            } else if (mode.compareTo("top") == 0) {
                topVal = firstPos;
            } else if (mode.compareTo("before") == 0) {   // Add sequence followMap
                // A "before" block ends just ahead of pos, so its last record is linked to pos to
                // join the block onto the already known records.
                if (lastPos >= 0) {
                    try {
                        addSequence(lastPos, pos);
                    } catch (SequenceException e) {
                        e.printStackTrace();
                        return;
                    }
                }
            } else if (mode.compareTo("after") == 0) {    // Add sequence precedeMap
                if (firstPos >= 0) {
                    // When the server reports the block's offset from pos, the first record's
                    // index is computed directly and no link is made; for example pos at index 40
                    // with afterstart 3 gives index 43.
                    long afterStart = findMetaValue(response, "afterstart", -1);
                    if (afterStart >= 0) {
                        // The offset is usable only if pos already has an index; otherwise nothing
                        // is recorded for this block.
                        int index = indexFromPos(pos);
                        if (index >= 0) {
                            Long indexL = new Long(index + afterStart);
                            Long firstL = new Long(firstPos);
                            posToIndex.put(firstL, indexL);
                            indexToPos.put(indexL, firstL);
                        }
                    } else {
                        try {
                            // Without an offset the block is taken as directly following pos.
                            addSequence(pos, firstPos);
                        } catch (SequenceException e) {
                            System.out.println(e);
                            e.printStackTrace();
                            return;
                        }
                    }
                }
            } else if (mode.compareTo("back") == 0) {
                if (firstPos >= 0) {
                    // Mirror of the "after" case for blocks fetched backward: the first record's
                    // index is pos's index minus beforestart.
                    long beforeStart = findMetaValue(response, "beforestart", -1);
                    if (beforeStart >= 0) {
                        int index = indexFromPos(pos);
                        if (index >= 0) {
                            Long indexL = new Long(index - beforeStart);
                            Long firstL = new Long(firstPos);
                            posToIndex.put(firstL, indexL);
                            indexToPos.put(indexL, firstL);
                        }
                    } else {
                        try {
                            // Without an offset the block is taken as directly preceding pos, so
                            // its last record is linked to pos.
                            addSequence(lastPos, pos);
                        } catch (SequenceException e) {
                            System.out.println(e);
                            e.printStackTrace();
                            return;
                        }
                    }
                }
            } else if (mode.compareTo("ahead") == 0) {
                if (firstPos >= 0) {
                    // Same handling as "after", used by trackDownIndex to jump forward a given
                    // number of records.
                    long afterStart = findMetaValue(response, "afterstart", -1);
                    if (afterStart >= 0) {
                        int index = indexFromPos(pos);
                        if (index >= 0) {
                            Long indexL = new Long(index + afterStart);
                            Long firstL = new Long(firstPos);
                            posToIndex.put(firstL, indexL);
                            indexToPos.put(indexL, firstL);
                        }
                    } else {
                        try {
                            addSequence(pos, firstPos);
                        } catch (SequenceException e) {
                            System.out.println(e);
                            e.printStackTrace();
                            return;
                        }
                    }
                }
            }

            // Walk to bottom filling posToIndex
            if (firstPos >= 0) {
                // Forward walk from the block's first record, indexing each record from its
                // indexed predecessor; it stops at the block's last record, at a missing link, or
                // at the first record whose index cannot be derived yet.
                Long frontL = new Long(firstPos);
                Long backL = new Long(lastPos);
                while (true) {
                    if (getIndex(frontL) == false)
                        break;
                    if (frontL.equals(backL))
                        break;
                    if (followMap.containsKey(frontL) == false)
                        break;
                    frontL = (Long)followMap.get(frontL);
                }
            }

            // Walk to top filling posToIndex
            if (lastPos >= 0) {
                // Backward walk from the last record covers blocks anchored at their end, such as
                // a bottom block whose last record gets index recsInFile-1 and whose earlier
                // records then take one less each.
                Long backL = new Long(lastPos);
                Long frontL = new Long(firstPos);
                while (true) {
                    if (getIndex(backL) == false)
                        break;
                    if (backL.equals(frontL))
                        break;
                    if (precedeMap.containsKey(backL) == false)
                        break;
                    backL = (Long)precedeMap.get(backL);
                }
            }
        }
    }

    /**
     * Finds the first "?name=" in the reply and parses the digits up to the next double quote, so
     * the parameter must directly follow the question mark. For example, href="view?before=880"
     * with "before" gives 880; an absent or unparsable value gives the default.
     */
    private long findHrefValue(String haystack, String searchtext, long defaultValue) {
        int             sstart;
        int             send;
        long            value;

        value = defaultValue;
        searchtext = "?" + searchtext + "=";
        sstart = haystack.indexOf(searchtext);
        if (sstart >= 0) {
            haystack = haystack.substring(sstart + searchtext.length());
            send = haystack.indexOf("\"");
            if (send >= 0)
                haystack = haystack.substring(0, send);
            try {
                 value = Long.parseLong(haystack);
            } catch (NumberFormatException e) {
                value = defaultValue;
            }
        }
        return(value);
    }
    /**
     * Reads an integer from a meta tag of the exact form <meta name="X" content="...">; for
     * example content="250" for "nrecs" gives 250, and an absent or non-numeric value gives the
     * default.
     */
    private int findMetaValue(String haystack, String searchtext, int defaultValue) {
        int             value;
        int             sstart;
        int             send;

        value = defaultValue;
        searchtext = "<meta name=\"" + searchtext + "\" content=\"";
        sstart = haystack.indexOf(searchtext);
        if (sstart >= 0) {
            haystack = haystack.substring(sstart + searchtext.length());
            send = haystack.indexOf("\"");
            if (send >= 0) {
                haystack = haystack.substring(0, send);
            }
            try {
                value = Integer.parseInt(haystack);
            } catch (NumberFormatException e) {
                    value = defaultValue;
            }
        }
        return(value);
    }

    /**
     * String form of the lookup; the content is returned raw, up to the next double quote.
     */
    private String findMetaValue(String haystack, String searchtext, String defaultValue) {
        String           value;
        int             sstart;
        int             send;

        value = defaultValue;
        searchtext = "<meta name=\"" + searchtext + "\" content=\"";
        sstart = haystack.indexOf(searchtext);
        if (sstart >= 0) {
            haystack = haystack.substring(sstart + searchtext.length());
            send = haystack.indexOf("\"");
            if (send >= 0) {
                haystack = haystack.substring(0, send);
            }
            value = haystack;
        }
        return(value);
    }

    /**
     * Splits the reply on "<li>" tags; each record is its text up to a "|" followed by the
     * record's position in digits. Text is stored by position and consecutive records are linked,
     * and the return value is all record texts joined.
     */
    private String getAuditLines(String inputText) {
        String                           auditLineText;
        String                           s;
        String                           lineText;
        String                           rest;
        int                             liIndex;
        int                             brIndex;
        long                                pos;
        int                             pIndex;
        int                             digitCount;
        long                                prevPos;

        // 0 means no previous record with a position, so the first record of a reply is never
        // linked backward here.
        prevPos = 0;
        auditLineText = new String("");

        s = new String(inputText);
        while (s.length() > 0) {
            liIndex = s.indexOf("<li>");
            if (liIndex >= 0) {
                // A "|" after the tag ends the text; without one the rest of the reply becomes the
                // last record's text and parsing stops.
                pIndex = s.indexOf("|", liIndex);
                pos = 0;
                if (pIndex >= 0) {
                    lineText = s.substring(liIndex + 4, pIndex);
                    rest = s.substring(pIndex + 1);
                    digitCount = 0;
                    // Counts the digits right after "|"; parsing then resumes after them, so
                    // anything between the digits and the next "<li>" is skipped.
                    while (isdigit(rest.substring(digitCount, digitCount + 1))) {
                        digitCount++;
                    }
                    String digits = rest.substring(0, digitCount);
                    s = rest.substring(digitCount);
                    if (digits.length() > 0) {
                        pos = Long.parseLong(digits);
                    }
                } else {
                    lineText = s.substring(liIndex + 4);
                    s = new String("");
                }
                // A "<br>" splits a record into two lines, the second indented by three spaces;
                // for example "Login<br>user 7" becomes "Login\n   user 7\n\n". Each record ends
                // with a blank line.
                brIndex = lineText.indexOf("<br>");
                if (brIndex >= 0) {
                    lineText = lineText.substring(0, brIndex).trim() + "\n   " +
                                 lineText.substring(brIndex + 4).trim() + "\n\n";
                } else {
                    lineText = lineText.trim() + "\n\n";
                }
                auditLineText += lineText;
                // Records without a position are kept in the returned text but not cached or
                // linked.
                if (pos != 0) {
                    addPosString(pos, lineText);

                    if (prevPos != 0) {
                        try {
                            addSequence(prevPos, pos);
                        } catch (SequenceException e) {
                            System.out.println(e);
                            e.printStackTrace();
                            return(new String(""));
                        }
                    }
                }
                // Set even when pos is 0, so a record without a position breaks the chain and the
                // next record is not linked across it.
                prevPos = pos;
            } else {
                s = new String("");
            }
        }
        return(auditLineText);
    }

    /**
     * Keeps the first text stored for a position; later fetches of the same record leave it
     * unchanged.
     */
    private void addPosString(long position, String liText) {
        Long                    posLong;

        posLong = new Long(position);
        if (posToText.containsKey(posLong) == false) {
            posToText.put(posLong, liText);
        }
    }

    /**
     * Returns an empty string for a position whose text was never fetched.
     */
    private String getPosString(long position) {
        String                           returnValue;
        Long                    posLong;

        posLong = new Long(position);
        if (posToText.containsKey(posLong)) {
            returnValue = (String)posToText.get(posLong);
        } else {
            returnValue = new String("");
        }
        return(returnValue);
    }

    /**
     * Links posBefore to posAfter in both maps, keeping them mirror images of each other. If
     * either key already holds a link, the call returns without writing, so links learned earlier
     * are kept as they are.
     */
    private void addSequence(long posBefore, long posAfter) throws SequenceException {
        Long                    followL;
        Long                    precedeL;

        followL = new Long(posBefore);
        precedeL = new Long(posAfter);
        if (followMap.containsKey(followL) && (Long)followMap.get(followL) != precedeL) {
            return;
        }
        if (precedeMap.containsKey(precedeL) && (Long)precedeMap.get(precedeL) != followL) {
            return;
        }
        followMap.put(followL, precedeL);
        precedeMap.put(precedeL, followL);
    }

    /**
     * Returns 0 when no follower is known.
     */
    private long getNextPos(long posBefore) {
        long              returnValue;
        Long                    posL;

        returnValue = 0;
        posL = new Long(posBefore);
        if (followMap.containsKey(posL)) {
            returnValue = ((Long)followMap.get(posL)).longValue();
        }
        return(returnValue);
    }

    /**
     * Returns 0 when no predecessor is known.
     */
    private long getPrevPos(long posAfter) {
        long              returnValue;
        Long                    posL;

        returnValue = 0;
        posL = new Long(posAfter);
        if (precedeMap.containsKey(posL)) {
            returnValue = ((Long)precedeMap.get(posL)).longValue();
        }
        return(returnValue);
    }

    private void dumpHashTables() {
    }

    /**
     * True only for a one-character string from "0" to "9".
     */
    private boolean isdigit(String s) {
        if (s.length() == 1 &&
            s.compareTo("0") >= 0 &&
            s.compareTo("9") <= 0) {

            return true;
        } else {
            return false;
        }
    }

    /**
     * Gives a position an index if one can be derived and reports whether the position now has
     * one. The sources are tried in order: an existing index, the file's top (0), its bottom
     * (recsInFile-1), then an indexed predecessor plus one or an indexed follower minus one. For
     * example, a predecessor at index 41 gives 42.
     */
    private boolean getIndex(Long posL) {
        boolean                 success;

        success = false;

        // Already indexed
        if (posToIndex.containsKey(posL)) {
            success = true;
        }

        // First record of the file
        else if (posL.longValue() == topVal) {
            posToIndex.put(posL, new Long(0));
            indexToPos.put(new Long(0), posL);
            success = true;
        }

        // Last record of the file
        else if (posL.longValue() == bottomVal) {
            // Relies on recsInFile being current; getBlock sets it before the index walks.
            posToIndex.put(posL, new Long(recsInFile - 1));
            indexToPos.put(new Long(recsInFile - 1), posL);
            success = true;
        }

        // Derive from an indexed preceding record
        if (success == false && precedeMap.containsKey(posL)) {
            // The derived index is written to both maps at once so lookups in either direction
            // agree.
            Long        m = (Long)precedeMap.get(posL);
            if (posToIndex.containsKey(m)) {
                Long    old_pos = (Long)posToIndex.get(m);
                posToIndex.put(posL, new Long(old_pos.longValue() + 1));
                indexToPos.put(new Long(old_pos.longValue() + 1), posL);
                return true;
            }
        }
        // Derive from an indexed following record
        if (success == false && followMap.containsKey(posL)) {
            Long        m = (Long)followMap.get(posL);
            if (posToIndex.containsKey(m)) {
                Long    old_pos = (Long)posToIndex.get(m);
                posToIndex.put(posL, new Long(old_pos.longValue() - 1));
                indexToPos.put(new Long(old_pos.longValue() - 1), posL);
                return true;
            }
        }
        return success;
    }

    /**
     * Hashtable.contains tests values, not keys, so this asks whether any position has been given
     * this index.
     */
    private boolean inIndexMap(int index) {
        boolean                 returnValue;

        synchronized (retrievalMutex) {
            returnValue = posToIndex.contains(new Long(index));
        }
        return(returnValue);
    }

    /**
     * Returns -1 when the position has no index; callers use that as not known.
     */
    private int indexFromPos(long pos) {
        Long                pKey;
        int                 returnIndex;

        returnIndex = -1;
        pKey = new Long(pos);
        if (posToIndex.containsKey(pKey)) {
            returnIndex = (int)((Long)posToIndex.get(pKey)).longValue();
        }
        return returnIndex;
    }

    /**
     * Returns -1 when no position has this index.
     */
    private long posFromIndex(int index) {
        long                returnPos;

        returnPos = -1;
        if (inIndexMap(index)) {
            returnPos = ((Long)indexToPos.get(new Long(index))).longValue();
        }
        return returnPos;
    }

    /**
     * This function will try to return the record pos associated with a given index.  If
     * it can't be found, it will try to create one by retrieving text before or after the
     * nearest known index.
     *
     * @param        index                  (int) Given position
     * @return       returnPos       (long) corresponding pos, or -1.
     */
    public long trackDownIndex(int index) {
        // The scan first finds the nearest indexed record below and above the wanted index, then
        // asks the server to jump from the closer one by the gap. The "ahead" or "back" block lets
        // getBlock index the target record.
        int                 recsBefore;
        int                 recsAfter;
        int            i;
        long              returnPos;
        int            deltaIndex;
        int            futureIndex;
        Long                    futureIndexL;
        Long                    pKey;

        returnPos = -1;

        if (inIndexMap(index) == false) {
            recsBefore = -1;
            recsAfter = -1;
            // This code simply scans inIndexMap() backwards and forwards to try
            // and pinpoint record "closest" to the index, but with a position we know (pos)

            for (i = index - 1; i >= 0; i--) {
                // Scans down to index 0 for the nearest known index; the scan costs one locked
                // lookup per step.
                if (inIndexMap(i)) {
                    recsBefore = i;
                    break;
                }
            }
            // Scans up to the last record for the nearest known index above.
            for (i = index + 1; i < recsInFile; i++) {
                if (inIndexMap(i)) {
                    recsAfter = i;
                    break;
                }
            }
    
            // When both sides are known the nearer one is used, and a tie goes to the lower side;
            // for example, wanting 50 with 47 and 60 known uses 47, a gap of 3 against 10.
            if (recsBefore >= 0 && recsAfter >= 0) {
                if ((index - recsBefore) <= (recsAfter - index)) {
                    recsAfter = -1;
                } else {
                    recsBefore = -1;
                }
            }
    
            if (recsBefore >= 0) {
                deltaIndex = index - recsBefore;
                futureIndex = recsBefore;
                
                if (inIndexMap(index) == false && futureIndex < index) {
                    futureIndexL = (Long)indexToPos.get(new Long(futureIndex));
                    try {
                        // The gap travels as the search parameter, so the query reads like
                        // "ahead=<pos of 47>&search=3"; updateState is false, so the page bounds
                        // stay as they were.
                        getBlock(urlBase, "ahead", futureIndexL.longValue(), "" + deltaIndex, false);
                        if (afterVal >= 0) {
                            futureIndex = indexFromPos(afterVal);
                        } else {
                            futureIndex = index;
                        }
                    } catch (UnauthException e) {
                    }
                }
            } else if (recsAfter >= 0) {
                deltaIndex = recsAfter - index;
                futureIndex = recsAfter;
                
                if (inIndexMap(index) == false && futureIndex > index) {
                    futureIndexL = (Long)indexToPos.get(new Long(futureIndex));
                    try {
                        // Backward jump from the nearest known index above, giving
                        // "back=<pos>&search=<gap>".
                        getBlock(urlBase, "back", futureIndexL.longValue(), "" + deltaIndex, false);
                        if (beforeVal >= 0) {
                            futureIndex = indexFromPos(beforeVal);
                        } else {
                            futureIndex = index;
                        }
                    } catch (UnauthException e) {
                    }
                }
            }
            // Only an index that is now known gives a position; a failed fetch or an authorisation
            // error leaves the result at -1.
            if (inIndexMap(index)) {
                pKey = (Long)indexToPos.get(new Long(index));
                returnPos = pKey.longValue();
            }
        } else {
            // The index is known, so its position is looked up directly.
            pKey = (Long)indexToPos.get(new Long(index));
            if (pKey == null) {
            } else {
                returnPos = pKey.longValue();
            }
        }

        return(returnPos);
    }

    /**
     * Affects only the next browseAudit call; the current page text is not rebuilt.
     */
    public void setVisibleLines(int visLines) { visibleLines = visLines; } 
    public String getAuditText() { return auditText; }
    public int getRecsInFile() { int t; synchronized (retrievalMutex) { t = recsInFile; } return t; }
    public int getPosInFile() { return posInFile; } 
    public void setPosInFile(int pif) { posInFile = pif; } 
    public boolean knowPreceder(long pos) { return knowPreceder(new Long(pos)); }
    public boolean knowPreceder(Long p) { return precedeMap.containsKey(p); }
    /**
     * Unboxes the stored link, so the position must have a known predecessor; callers check
     * knowPreceder first.
     */
    public long preceder(long p) { return ((Long)precedeMap.get(new Long(p))).longValue(); }
    public boolean knowFollower(Long p) { return followMap.containsKey(p); } 
    /**
     * Like preceder, this needs a known follower, checked with knowFollower.
     */
    public long follower(long p) { return ((Long)followMap.get(new Long(p))).longValue(); } 
    public int indexOfPos(long pos) {
        Long pl = new Long(pos);
        int returnIndex = -1;
        if (posToIndex.containsKey(pl)) {
            returnIndex = (int)((Long)posToIndex.get(pl)).longValue();
        }
        return returnIndex;
    }
    public long getBeforeVal() { long v; synchronized (retrievalMutex) { v = beforeVal; } return v; } 
    public long getAfterVal()  { long v; synchronized (retrievalMutex) { v = afterVal; } return v; }
    public void setBeforeVal(long v) { synchronized (retrievalMutex) { beforeVal = v; } }
    public void setAfterVal(long v) { synchronized (retrievalMutex) { afterVal = v; } }
    public long getBottomVal() { long v; synchronized (retrievalMutex) { v = bottomVal; } return v; } 
    public long getTopVal()    { long v; synchronized (retrievalMutex) { v = topVal; } return v; }

    /**
     * Looks for the first record after pos whose text contains the search string, ignoring case,
     * and returns its position or -1. Records already indexed are checked from the cache; for each
     * stretch of unindexed records the server is asked to search ahead, bounded by the next
     * indexed record. pos must be indexable, which anchors the scan to ordinals.
     */
    private long searchFor(String searchString, long pos) throws UnauthException {
        String                           s;
        String                           searchLower;
        long                                bestPos;
        long                                bestPrevPos;
        int                             i;

        // Without an index for pos the scan has no starting ordinal, so the search fails at once.
        if (getIndex(new Long(pos)) == false) {
            return -1;
        }
    
        statusField.setText("Searching for \"" + searchString + "\"...");
    
        // Read through searching() while the scan runs; cleared before returning on every path
        // that gets past the index check.
        m_searching = true;
    
        bestPos = -1;
        // Last position the scan passed; a server-side search resumes from it.
        bestPrevPos = pos;
        searchLower = searchString.toLowerCase();
        // Reads the record count under the lock on each pass, since a fetch in the loop may update
        // it.
        for (i = indexOfPos(pos) + 1; i < getRecsInFile(); i++) {
            long         pos2;
            // An indexed record is checked from the cache and becomes the new resume point.
            if (inIndexMap(i)) {
                pos2 = posFromIndex(i);
                bestPrevPos = pos2;
            } else if (bestPrevPos >= 0) {
                // Attempt to find closest index for greater efficiency
                int                 iLim;
                long                afterPos;
                afterPos = -1;

                iLim = -1;
                // Finds the next indexed record so the server search can stop there and not repeat
                // records the cache already holds.
                for (int ii = i + 1; ii < getRecsInFile(); ii++) {
                    if (inIndexMap(ii)) {
                        iLim = ii;
                        break;
                    }
                }

                if (iLim >= 0)
                    afterPos = posFromIndex(iLim);

                // For example, "disk full" with the next known position 6600 gives search text
                // "disk+full&before=6600", appended to the after query.
                String sLim = URLEncoder.encode(searchString);
                if (afterPos >= 0) {
                     sLim += ("&before=" + afterPos);
                }
    
                // Cleared first so a failed fetch, which leaves the flag unset, reads as no match.
                searchSucceeded = false;
                // With updateState set, the reply's first record lands in beforeVal, which is
                // taken as the candidate match below.
                getBlock(urlBase, "after", bestPrevPos, sLim, true);

                if (searchSucceeded) {
                } else {
                    // On no match the scan jumps to the next indexed record, as the loop's
                    // increment turns iLim-1 into iLim, or ends when none is known. Clearing the
                    // resume point makes the next unindexed record end the scan unless an indexed
                    // record resets it first.
                    bestPrevPos = -1;
                    if (iLim >= 0) {
                        i = iLim - 1;
                    } else {
                        i = getRecsInFile();
                    }
                    continue;
                }
                // Candidate from the server; its cached text is still checked below before it
                // counts as found.
                pos2 = beforeVal;
            } else {
                break;
            }
            if (pos2 >= 0) {
                // The check is a plain substring test on lower-cased text; a record whose text was
                // never fetched reads as empty and does not match.
                s = getPosString(pos2).toLowerCase();
                bestPos = (s.indexOf(searchLower) >= 0) ? pos2 : -1;
                if (bestPos >= 0) {
                    break;
                }
            } else {
                break;
            }
        }
    
        m_searching = false;

        if (bestPos >= 0) {
            statusField.setText("\"" + searchString + "\" found.");
        } else {
            statusField.setText("\"" + searchString + "\" was not found.");
        }

        return bestPos;
    }

    /**
     * True while searchFor is scanning, so callers can tell a search is still in progress.
     */
    public boolean searching() { return m_searching; }
}
