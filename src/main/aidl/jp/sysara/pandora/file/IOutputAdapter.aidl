package jp.sysara.pandora.file;

interface IOutputAdapter {
    boolean open();
    void write0(int b);
    void write1(in byte[] b);
    void write2(in byte[] buffer, int offset, int count);
    void flush();
    boolean close();
}
