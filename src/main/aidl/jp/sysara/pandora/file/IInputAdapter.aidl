package jp.sysara.pandora.file;

interface IInputAdapter {
    boolean open();
    int available();
    void mark(int readlimit);
    int read0();
    int read1(out byte[] b);
    int read2(out byte[] buffer, int offset, int count);
    void reset();
    long skip(long byteCount);
    void close();
}
