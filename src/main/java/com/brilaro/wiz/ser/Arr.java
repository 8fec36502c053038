/*
 * Holds a window onto a byte array, made of the array, a start offset and a length, which can be
 * reset with reconfigure to point at another buffer without creating a new holder.
 */
package com.brilaro.wiz.ser;

public class Arr{
    private byte [] array;
    private int offset;
    private int len;

    public Arr(byte[] data) {
        this.array = data;
        this.offset = 0;
        this.len = data.length;
    }

    /**
     * Leaves every field unset, so reconfigure must be called before the getters describe a usable
     * window.
     */
    public Arr(){

    }

    public void reconfigure(byte[] ar, int offset, int len){
        this.array = ar;
        this.offset = offset;
        this.len = len;
    }

    public void setLength(int len){
        this.len= len;
    }

    public void reconfigure(byte[] ar){
        this.reconfigure(ar, 0, ar.length);
    }

    public byte[] getArray(){
        return array;
    }
    public int getLength(){
        return len;
    }
    public int getOffset(){
        return offset;
    }
}
