package de.brilaro.httpclient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import std.Panic;

/**
 * The mHasQuery and mHasFragment flags are only set at construction and by the add methods; append
 * and setUsernameAndPassword do not update them.
 */
public class URLBuilder implements CharSequence {
    private final String mEnc;
    private StringBuilder mUrl;
    private boolean mHasQuery;
    private boolean mHasFragment;


    public URLBuilder(){
        mEnc = "UTF-8";
        mUrl = new StringBuilder();
    }

    public URLBuilder(String url){
        mEnc = "UTF-8";
        mUrl = new StringBuilder(url);
        // Any '?' or '#' anywhere in the initial string sets the flags, even inside a path
        // segment.
        mHasQuery = url.indexOf('?') != -1;
        mHasFragment = url.indexOf('#') != -1;
    }

    public URLBuilder http(){
        return addScheme("http");
    }

    public URLBuilder https(){
        return addScheme("https");
    }

    /**
     * Adds a scheme and a colon plus two slashes, like http://
     */
    public URLBuilder addScheme(String scheme){
        mUrl.append(scheme).append("://");
        return this;
    }


    public URLBuilder addDomain(String domain){
        mUrl.append(domain).append('/');
        return this;
    }

    public URLBuilder addPort(int port){
        if (mUrl.charAt(mUrl.length() - 1) == '/') {
            mUrl.deleteCharAt(mUrl.length() - 1);
        }
        mUrl.append(':').append(port).append('/');
        return this;
    }

    public URLBuilder addPath(Object... path) {
        return addPath(true, path);
    }

    /**
     * Plain append of the toString(). Does not add any separators and does also no encoding.
     */
    public URLBuilder append(Object o){
        if(o==null){
            return this;
        }

        mUrl.append(o.toString());
        return this;
    }

    /**
     * Ensures a slash at the end of the path, i.e. at the end of the url
     * or directly before the query, if there is one.
     */
    public URLBuilder addSeparator(){
        int idx = queryBegin();
        if(idx==-1){
            //we have no query, so the slash goes at the end
            if(!endsWith('/')){
                mUrl.append('/');
            }
        } else{
            // The query index is at least 1 here in practice; a builder starting with '?' would
            // read index -1.
            if(mUrl.charAt(idx-1)!='/'){
                mUrl.insert(idx,"/");
            }
        }



        return this;
    }

    public URLBuilder removeSeparator(){
        int idx = queryBegin();
        if(idx==-1){
            //we have no query, so the slash is removed from the end
            if(endsWith('/')){
                mUrl.deleteCharAt(mUrl.length()-1);
            }
        } else{

            if(mUrl.charAt(idx-1)=='/'){
                mUrl.deleteCharAt(idx-1);
            }
        }
        return this;
    }

    /**
     * URLEncoder does form encoding, so "/" becomes "%2F", and its "+" for a space is turned into
     * "%20". Each segment gets its own trailing slash, inserted before the query if one exists.
     */
    public URLBuilder addPath(boolean encode, Object... path) {
        addSeparator();
        try {
            for (Object val : path) {
                if (val == null) {
                    continue;
                }

                String str;

                if(encode){
                        str = URLEncoder.encode(val.toString(), mEnc).replace("+", "%20");
                } else {
                    str = val.toString();
                }


                int idx = queryBegin();
                if(idx==-1){
                    mUrl.append(str);
                    addSeparator();
                } else {
                    mUrl.insert(idx, str);
                    addSeparator();
                }
            }
        } catch (UnsupportedEncodingException e) {
            // can't happen, since UTF-8 will be available on every
            // underlying Java Runtime
            throw new Panic(e);
        }
        return this;
    }

    public URLBuilder setUsernameAndPassword(String username, String password){
        String userEnc = null;
        String passwordEnc = null;
        try {
            if(password == null){
                password = "";
            }
            if(username == null){
                username = "";
            }
            userEnc = URLEncoder.encode(username, mEnc);
            passwordEnc = URLEncoder.encode(password, mEnc);
        } catch (UnsupportedEncodingException e) {
            // can't happen, since UTF-8 will be available on every
            // underlying Java Runtime
            throw new Panic(e);
        }

        StringBuilder str = new StringBuilder();
        // Trimming drops surrounding whitespace from the existing URL before the credentials are
        // spliced in.
        str.append(mUrl.toString().trim());


        String login = "";
        // With an empty or blank password only "user@" is written, with no colon.
        if(passwordEnc!=null && passwordEnc.trim().length()>0){
            login = userEnc + ":" + passwordEnc.trim() + "@";
        } else {
            login = userEnc + "@";
        }


        int idx = 0;

        //position right after the scheme
        if(str.toString().contains("://")){
            idx = str.indexOf("://")+3;
        }

        // Existing credentials are replaced by cutting from just after the scheme to the first
        // '@' within the authority, i.e. before the first '/', '?' or '#'.
        int end = idx;
        while(end<str.length() && "/?#".indexOf(str.charAt(end))==-1){
            end++;
        }
        int at = str.indexOf("@", idx);
        if(at!=-1 && at<end){
            str.replace(idx,at+1,"");
        }

        str.insert(idx, login);

        mUrl.setLength(0);
        mUrl.append(str.toString());

        return this;
    }

    private int queryBegin(){
        return mUrl.indexOf("?");
    }

    /**
     * Encoded key and value are appended. A trailing path slash is removed first, so "h/p/"
     * becomes "h/p?k=v".
     */
    public URLBuilder addQuery(Object key, Object value) {
        if (mHasFragment) {
            throw new Panic("builder cannot do that: url has already a fragment " + mUrl);
        }
        if (value == null) {
            value = "";
        }

        try {
            String keyEnc = URLEncoder.encode(key.toString(), mEnc);
            String valueEnc = URLEncoder.encode(value.toString(), mEnc);

            removeSeparator();

            // A URL ending in '?' gets no '&', so "h?" becomes "h?k=v".
            if (!mHasQuery) {
                mUrl.append('?');
            } else if (!endsWith('?')) {
                mUrl.append('&');
            }

            mHasQuery = true;
            mUrl.append(keyEnc).append('=').append(valueEnc);
        } catch (UnsupportedEncodingException e) {
            // can't happen, since UTF-8 will be available on every
            // underlying Java Runtime
            throw new Panic(e);
        }
        return this;
    }

    public boolean endsWith(char ch){
        if(mUrl.length()==0){
            return false;
        }

        return mUrl.charAt(mUrl.length()-1) == ch;
    }

    public URLBuilder setQuery(Object key, Object value){
        return setQuery(true, key,value);
    }

    private URLBuilder setQuery(boolean checkUpdate, Object key, Object value){
        try {
            String keyEnc;
            if(checkUpdate){
                keyEnc = URLEncoder.encode(key.toString(), mEnc);
            } else {
                keyEnc = key.toString();
            }
            if(value == null){
                value = "";
            }
            String valueEnc;
            if(checkUpdate){
                valueEnc = URLEncoder.encode(value.toString(), mEnc);
            } else {
                valueEnc = value.toString();
            }


            // The key is searched as a whole parameter name inside the query only.
            int idx = -1;
            int q = queryBegin();
            int i = q == -1 ? -1 : mUrl.indexOf(keyEnc, q + 1);
            while(i!=-1 && i<mUrl.length()){
                int e = i + keyEnc.length();
                char prev = mUrl.charAt(i-1);
                if((prev=='?' || prev=='&')
                        && (e==mUrl.length() || mUrl.charAt(e)=='=' || mUrl.charAt(e)=='&')){
                    idx = i;
                    break;
                }
                i = mUrl.indexOf(keyEnc, i+1);
            }
            if(idx==-1){
                return addQuery(key,value);
            }
            //now we need to find the actual value
            //either the end-of-string or the next '&'
            int from = keyEnc.length()+idx;
            int to = from;
            for(;to<mUrl.length();to++){
                if(mUrl.charAt(to)=='&'){
                    break;
                } else {
                    from = to;
                }
            }

            // Deletes the key through the following '&', or to the end of the string together with
            // a preceding '&', then re-adds
            // the pair at the end. Example: "?a=1&b=2" with a set to 3 becomes "?b=2&a=3".
            if(to>=mUrl.length() && mUrl.charAt(idx-1)=='&'){
                idx--;
            }
            mUrl.delete(idx,to+1);

            return addQuery(key, value);
        } catch (UnsupportedEncodingException e) {
            // can't happen, since UTF-8 will be available on every
            // underlying Java Runtime
            throw new Panic(e);
        }
    }

    public URLBuilder addQuery(boolean encode, String query) {
        if (query == null) {
            return this;
        }
        if (mHasFragment) {
            throw new Panic("builder cannot do that: url has already a fragment " + mUrl);
        }

        try {
            // When encode is true the whole string is form-encoded, so "a=b" becomes "a%3Db" and
            // counts as one parameter name.
            String param = encode ? URLEncoder.encode(query, mEnc) : query;
            if (!mHasQuery) {
                mUrl.append('?');
            } else {
                mUrl.append('&');
            }
            mHasQuery = true;
            mUrl.append(param);
        } catch (UnsupportedEncodingException e) {
            // can't happen, since UTF-8 will be available on every
            // underlying Java Runtime
            throw new Panic(e);
        }
        return this;
    }


    public URLBuilder addFragment(boolean encode, String fragment) {
        if (fragment == null) {
            return this;
        }
        if (mHasFragment) {
            throw new Panic("builder cannot do that: url has already a fragment " + mUrl);
        }
        // The flag is set before encoding. Once a fragment exists, every later query or fragment
        // add panics.
        mHasFragment = true;
        try {
            String param = encode ? URLEncoder.encode(fragment, mEnc) : fragment;
            mUrl.append('#').append(param);
        } catch (UnsupportedEncodingException e) {
            // can't happen, since UTF-8 will be available on every
            // underlying Java Runtime
            throw new Panic(e);
        }
        return this;
    }

    @Override
    public String toString() {
        return mUrl.toString();
    }

    public URL buildURL(){
        // Panics instead of returning an error when the built string is not a valid URL.
        return URL.parse(toString()).assertOk().get();
    }

    //CharSequence implementation

    @Override
    public int length() {
        return mUrl.length();
    }

    @Override
    public char charAt(int index) {
        return mUrl.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return mUrl.subSequence(start, end);
    }


}
