/*
 * Reads and writes the text form of a git commit object: a tree line, parent lines, author and
 * committer lines, a blank line and the message. parse walks the header line by line, handing
 * author and committer lines to GitCommitEntity.parse and reading the rest of the stream as the
 * message. createObject fills the same fields and serializes them with write into a buffer that
 * becomes a stored GitObject. Identities and timestamps are kept as the raw header strings, so the
 * date text written back equals the text that was read.
 */
package de.brilaro.git;

import de.brilaro.core.io.ByteArrayOutputStream;
import de.brilaro.core.text.UtilText;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Parses and writes git commit objects.
 */
public class GitCommit {
    /**
     * Ends every header line and forms the blank line between header and message.
     */
    private static final char LF = '\n';
    private String mTree;

    /**
     * Unmodifiable after parse; createObject stores the caller's list as given.
     */
    private List<String> mParents;
    private GitCommitEntity mAuthor, mCommitter;
    private String mMessage;

    private GitCommit(){

    }

    public String getTree() {
        return mTree;
    }

    public List<String> getParents() {
        return mParents;
    }

    public GitCommitEntity getAuthor() {
        return mAuthor;
    }

    public GitCommitEntity getCommitter() {
        return mCommitter;
    }

    public String getMessage() {
        return mMessage;
    }

    public static enum GitCommitEntityType{
        AUTHOR("author"),
        COMMITTER("committer");

        /**
         * Cached once because values() builds a fresh array on each call.
         */
        private static final GitCommitEntityType[] VALUES = values();
        private final String name;
        GitCommitEntityType(String name){
            this.name =name;
        }

        /**
         * Compares the header keyword exactly and returns null for any other word, such as
         * "tagger".
         */
        public static GitCommitEntityType fromString(String name){
            for (GitCommitEntityType entry : VALUES){
                if (entry.name.equals(name)){
                    return entry;
                }
            }
            return null;
        }
    }

    public static class GitCommitEntity {
        private GitCommitEntityType mType;
        private String mEmail;
        private String mName;
        private GitDate mDate;

        private GitCommitEntity(){

        }

        /**
         * Reads an entity line of the form: type name &lt;email&gt; seconds timezone
         * @param reader
         * @return
         * @throws GitException
         */
        public static GitCommitEntity parse(InputStreamReader reader) throws GitException {
            try {
                GitCommitEntity e = new GitCommitEntity();
                // Fields are read up to a separator; the name is read up to the opening angle
                // bracket so it may contain spaces.
                String type = reader.readUTF8(' ');
                // An unknown type yields null here, and write would then fail on it.
                e.mType = GitCommitEntityType.fromString(type);
                String name = reader.readUTF8('<');
                // Drops one trailing space so that "Ann <" gives the name "Ann".
                e.mName = name.endsWith(" ") ? name.substring(0, name.length() - 1) : name;
                e.mEmail = reader.readUTF8('>');
                // Consumes the single character between '>' and the seconds.
                reader.read(); // skip ' '
                e.mDate = GitDate.parse(reader);

                return e;
            }catch (Exception e){
                throw new GitException(e);
            }
        }

        /**
         * Splits the line with a small state machine: type up to the first space, name up to '<',
         * email up to '>', then the remaining text as date. For "author Ann <a@x> 1000 +0000" this
         * gives type AUTHOR, name "Ann" and email "a@x".
         */
        public static GitCommitEntity parse(String line) throws GitException {
            try {
                final int STATE_0_ENTITY_TYPE = 0;
                final int STATE_1_NAME = 1;
                final int STATE_2_EMAIL = 2;
                final int STATE_3_DATE = 3;
                final int STATE_M1_AFTER_DATE = -1;
                int state = STATE_0_ENTITY_TYPE;
                StringBuilder sb = new StringBuilder();
                GitCommitEntity e = new GitCommitEntity();
                for (int i=0;i<line.length();i++){
                    char c = line.charAt(i);
                    switch (state){
                        case STATE_0_ENTITY_TYPE:
                            if (c == ' '){
                                e.mType = GitCommitEntityType.fromString(sb.toString());
                                sb.setLength(0);
                                state = STATE_1_NAME;
                            }else {
                                sb.append(c);
                            }
                            break;
                        case STATE_1_NAME:
                            if (c == '<'){
                                // Drops the separating space before '<'; if the name part is empty
                                // the length becomes -1, and the resulting exception is wrapped as
                                // GitException.
                                sb.setLength(sb.length() - 1);
                                e.mName = sb.toString();
                                sb.setLength(0);
                                state = STATE_2_EMAIL;
                            }else {
                                sb.append(c);
                            }
                            break;
                        case STATE_2_EMAIL:
                            if (c == '>'){
                                e.mEmail = sb.toString();
                                sb.setLength(0);
                                state = STATE_3_DATE;
                            }else {
                                sb.append(c);
                            }
                            break;
                        case STATE_3_DATE:
                            // Reached on the first character after '>'; the date is built from the
                            // rest of the line at once.
                            String dataStr = line.substring(i);
                            String[] parts = UtilText.split(dataStr, ' ');
                            e.mDate = GitDate.create(parts[0], parts[1]);
                            // State -1 has no case, so every later character is skipped.
                            state = STATE_M1_AFTER_DATE;
                            break;
                    }

                }
                return e;
            }catch (Exception e){
                throw new GitException(e);
            }

        }

        /**
         * Emits the header form "type name <email> seconds offset" followed by LF, the same layout
         * both parse methods read.
         */
        void write(OutputStream os) throws IOException {
            os.write(mType.name.getBytes());
            os.write(' ');
            // Name and email are sanitized so they cannot break the line or the angle brackets.
            os.write(makeSafeString(mName).getBytes("UTF-8"));
            os.write(' ');
            os.write('<');
            os.write(makeSafeString(mEmail).getBytes("UTF-8"));
            os.write('>');
            os.write(' ');
            // Seconds and offset go out unchanged as stored.
            os.write(mDate.mSeconds.getBytes());
            os.write(' ');
            os.write(mDate.mTimeZoneOffset.getBytes());
            os.write(LF);
        }

        @Override
        public String toString() {
            return "GitCommitEntity{" +
                    "mType=" + mType +
                    ", mEmail='" + mEmail + '\'' +
                    ", mName='" + mName + '\'' +
                    ", mDate=" + mDate +
                    '}';
        }
    }

    public static class GitDate {
        /**
         * Kept as text so that round trips reproduce the exact header digits.
         */
        private String mSeconds;
        private String mTimeZoneOffset;

        private GitDate(){

        }

        public static GitDate parse(InputStreamReader reader) throws GitException {
            try {
                GitDate date = new GitDate();
                date.mSeconds = reader.readUTF8(' ');
                // Reading to LF consumes the end of the entity line.
                date.mTimeZoneOffset = reader.readUTF8('\n');
                return date;
            }catch (Exception e){
                throw new GitException(e);
            }
        }

        public static GitDate create(String seconds, String timeZoneOffset){
            GitDate date = new GitDate();
            date.mSeconds = seconds;
            date.mTimeZoneOffset = timeZoneOffset;
            return date;
        }

        public Date getDate(){
            // Throws NumberFormatException for non-numeric seconds; the time zone offset is not
            // applied.
            long l = Long.parseLong(mSeconds);
            // Seconds to milliseconds: "1000" becomes 1000000 ms.
            l *= 1000;
            return new Date(l);
        }

        @Override
        public String toString() {
            // Calls getDate, so a malformed seconds string makes toString throw.
            return "GitDate{" +
                    "mSeconds='" + mSeconds + '\'' +
                    ", mTimeZoneOffset='" + mTimeZoneOffset + '\'' +
                    ", getDate='" + getDate() + '\'' +
                    '}';
        }
    }

    public static GitCommit parse(InputStream stream) throws GitException {
        try {

            GitCommit commit = new GitCommit();
            InputStreamReader reader = new InputStreamReader(stream);
            // Skips the "tree" keyword; the id follows up to LF.
            reader.readASCII(' ');
            commit.mTree = reader.readASCII('\n');
            commit.mParents = new ArrayList<String>();

            while (true){
                String line = reader.readUTF8('\n');
                // The empty line ends the header; everything after it is the message.
                if (line.length() == 0){
                    // that was then the LF before the mMessage content
                    break;
                }else if (line.startsWith("parent")){
                    // Offset 7 is the length of "parent ", so "parent abc" yields "abc".
                    commit.mParents.add(line.substring(7));
                }else if (line.startsWith("author")){
                    commit.mAuthor = GitCommitEntity.parse(line);
                }else if (line.startsWith("committer")){
                    commit.mCommitter = GitCommitEntity.parse(line);
                }else {
                    // Any other header line aborts parsing.
                    throw new GitException("unkown format: " + line);
                }
            }

            // The message is the rest of the stream, read as UTF-8 without changes.
            commit.mMessage = UtilText.readUTF(stream);
            // Callers cannot alter the parsed parent list.
            commit.mParents = Collections.unmodifiableList(commit.mParents);

            return commit;
        }catch (Exception e){
            throw new GitException(e);
        }
    }



    /**
     * Builds a commit from the given parts, serializes it and stores it as a COMMIT object. Tree,
     * parents, author, committer and message must all be non-null, since write dereferences each;
     * any failure arrives as GitException.
     */
    public static GitObject createObject(File tmpFile, boolean skipCompression, String tree, List<String> parents, GitCommitEntity author, GitCommitEntity committer, String message)
            throws GitException {
        try {
            GitCommit commit = new GitCommit();
            commit.mTree = tree;
            commit.mParents = parents;
            commit.mAuthor = author;
            commit.mCommitter = committer;
            commit.mMessage = message;

            // The full content is buffered first because GitObject.create is given the content
            // size up front.
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            commit.write(os);
            // Passes only the written bytes of the backing buffer, not its spare capacity.
            GitObject object = GitObject.create(tmpFile, ObjectType.COMMIT, os.getSize(), new ByteArrayInputStream(os.getBackingBuffer(), 0, os.getSize()), skipCompression);
            return object;
        }catch (Exception e){
            throw new GitException(e);
        }
    }

    /**
     * Round trip check: parses a stored commit, writes it back out as a new object and prints both
     * SHA-1 values and contents for comparison.
     */
    public static void main(String[] args) throws Exception {
        File f = new File("/Users/devuser/tmp/d8dc04e99b4be724c8ff079296bce53c77f675");

        GitObject o2 = GitObject.open(f);
        System.out.println(o2.calculateSha1());
        System.out.println(":" + UtilText.readUTF(o2.getContentStream()) + ":");
        GitCommit c = GitCommit.parse(GitObject.open(f).getContentStream());
        System.out.println(c);

        File out = new File("/Users/devuser/tmp/d2a0c035a1840f2c60b195d49d997cad1cffe5__2");
        GitObject o = GitCommit.createObject(out, true, c.getTree(), c.getParents(), c.getAuthor(), c.getCommitter(), c.getMessage());
        System.out.println(o.calculateSha1());
        System.out.println(":" + UtilText.readUTF(o.getContentStream()) + ":");
        System.out.println(GitCommit.parse(o.getContentStream()));

    }

    /**
     * Returns "" for null. Removes NUL, LF and angle brackets anywhere, and punctuation such as
     * dots, commas, quotes, colons and semicolons at the first or last position: "\"Bob\"" gives
     * "Bob", "a<b>" gives "ab".
     */
    public static String makeSafeString(String str){
        if (str == null){
            return "";
        }
        StringBuilder safe = new StringBuilder();
        // l is the last index; an empty string gives -1, so the loop is skipped and "" is
        // returned.
        for (int i=0, l = str.length()-1;i<= l; i++){
            char c = str.charAt(i);
            switch (c){
                case 0:
                case LF:
                case '<':
                case '>':
                    continue;
            }

            /* first and last character must not be:
             * -commas, dots, apostrophes, quotes
             * -colon, semicolon
             * -less than, greater than
             */

            if (i == 0 || i == l){
                // The edge check uses the input index, not the output position.
                switch (c){
                    case '.':
                    case ',':
                    case '\'':
                    case '"':
                    case ':':
                    case ';':
                    case '>':
                    case '<':
                        continue;
                }
            }
            safe.append(c);
        }
        return safe.toString();
    }

    /**
     * Writes the header lines (tree, parents, author, committer), an empty line and then the raw message.
     */
    void write(OutputStream os) throws IOException {
        os.write("tree ".getBytes());
        // Ids are written with the platform default charset, unlike the UTF-8 name, email and
        // message.
        os.write(mTree.getBytes());
        os.write(LF);

        for (String parent : mParents) {
            os.write("parent ".getBytes());
            os.write(parent.getBytes());
            os.write(LF);
        }


        // Author always precedes committer, the order parse accepts in either case.
        mAuthor.write(os);
        mCommitter.write(os);
        os.write(LF);
        // The message is written raw, not passed through makeSafeString.
        os.write(mMessage.getBytes("UTF-8"));
    }

    @Override
    public String toString() {
        return "GitCommit{" +
                "mTree='" + mTree + '\'' +
                ", mParents=" + mParents +
                ", mAuthor=" + mAuthor +
                ", mCommitter=" + mCommitter +
                ", mMessage='" + mMessage + '\'' +
                '}';
    }
}
