/*
 * Drains one child process's merged output on its own thread. Each line goes to the log, and lines
 * are copied into a caller-supplied buffer until it reaches about 10 KB. Reading goes on until the
 * stream ends, which keeps the child from blocking on a full pipe.
 */
package com.callaria.coredb.indictor.merge;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 子进程标准输出流
 *
 */
public class ReadThread extends Thread {
    public static final int READ_BUFFER_MAX_SIZE = 10240;
    private final static transient Log logger = LogFactory.getLog(ReadThread.class);

    // 读取子进程输出buffer的流
    private BufferedReader bufferedreader;

    // 子进程名称
    private String name;

    // 进程输出内容
    private StringBuffer buffer;

    public ReadThread(Process process, String name, StringBuffer buffer) {
        this.bufferedreader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // The buffer is shared with the caller; StringBuffer is synchronized, so the caller can
        // read it while this thread appends.
        this.buffer = buffer;
        this.name = name;
    }

    /**
     * 启动子线程，读取子进程标准输出内容，打印到日志中
     */
    @Override
    public void run() {
        this.logger.debug("run into " + this.name);
        String line;
        try {
            while ((line = this.bufferedreader.readLine()) != null) {
                // 内容不过多，不然太多很消耗性能，允许10k以内
                if (this.buffer.length() < READ_BUFFER_MAX_SIZE) {
                    this.buffer.append("\t" + line + "\n");
                    if (this.buffer.length() + line.length() >= READ_BUFFER_MAX_SIZE) {
                        this.buffer.append(String.format("\t子进程输出读取内容已经超过最大容量[%d]字节，将不再读取", READ_BUFFER_MAX_SIZE));
                    }
                }
                // The check is case-sensitive: lines containing "Error" are logged at warn level,
                // all others at debug.
                if (line.contains("Error")) {
                    this.logger.warn("子进程执行捕获到错误:" + line);
                } else {
                    this.logger.debug(line);
                }
            }
        } catch (Exception e) {
            this.logger.warn(this.name + " from subprocess error");
            if (this.logger.isDebugEnabled()) {
                this.logger.debug(e);
            }
        }
    }
}
