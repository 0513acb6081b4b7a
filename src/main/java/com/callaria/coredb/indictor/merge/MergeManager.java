/*
 * Runs a Kettle merge job as a separate OS process. runProcess builds a command line that runs
 * coredb-kitchen.exe on ROOT.kjb in the PDI repository and passes the group code, ktr type and
 * time span as job parameters. The process runs from the ETL bin directory with a fully replaced
 * environment and with stderr merged into stdout. A ReadThread drains that output into the
 * caller's buffer and the log. The Process is returned so the caller can wait for it or check its
 * exit status.
 */
package com.callaria.coredb.indictor.merge;

import com.callaria.coredb.CoreDBConfig;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Merge调度，用于在命令行下，调用相应的pdi kettle Job启动器，通过命令行调用的方式来执行具体的ETL数据
 */
public class MergeManager {
    private final static transient Log logger = LogFactory.getLog(MergeManager.class);
    // PDI kitchen执行入口所在的bin目录
    private static final File BINDIR = new File(MergeConfigLoader.getInstance().getETLDir() + "/bin");

    private static MergeManager inst = new MergeManager();

    private MergeManager() {
    }

    public static MergeManager getInstance() {
        return inst;
    }

    /**
     * 根据ETL任务，执行ETL进程 返回进程对象，便于调用方灵活的检查调用状态。并自动扫描和收集子进程标准错误和标准输出，以打印日志。
     *
     * @param etlData
     * @param outputBuffer
     * @return
     */
    public Process runProcess(ETLMetaData etlData, StringBuffer outputBuffer) {
        // 根据ktr类型和组代码确定正确的kjb文件
        List<String> exec = new ArrayList<>();
        // MERGE, in any case, is the only supported type; any other type throws
        // IllegalArgumentException before a process starts.
        if ("MERGE".equalsIgnoreCase(etlData.getKtrType())) {
            exec.add(MergeConfigLoader.getInstance().getETLDir() + "/bin/coredb-kitchen.exe");
            exec.add("/file");
            exec.add(MergeConfigLoader.getInstance().getPDIRepositoryPath() + File.separator + "ROOT.kjb");
            exec.add("/job");
            exec.add("ROOT");
            exec.add("-param:GROUPCODE=" + etlData.getGroupCode());
            exec.add("-param:KTRTYPE=" + etlData.getKtrType());
            exec.add("-param:TIMESPAN=" + etlData.getTimeSpan());

        } else {
            throw new IllegalArgumentException("运行ETL进程失败,不支持的类型：" + etlData.getKtrType());
        }
        if (this.logger.isDebugEnabled()) {
            this.logger.debug("ETL归并命令行：" + exec);
        }
        Process process = null;
        try {
            //子进程启动器
            ProcessBuilder pb = new ProcessBuilder(exec);
            // 将标准输入流和错误流合并，通过标准输入流程读取信息
            pb.redirectErrorStream(true);
            pb.directory(BINDIR);
            this.setEnvp(pb.environment());
            // 启动子进程
            process = pb.start();
            //启动子线程读取子进程输出,并存到buffer中
            ReadThread readThread = new ReadThread(process, etlData.getGroupCode(), outputBuffer);
            readThread.start();
            // no need any interface from subprocess
            PrintStream print = new PrintStream(process.getOutputStream());
            print.flush();
            print.close();
        } catch (IOException e) {
            this.logger.warn("子进程执行io异常");
            if (this.logger.isDebugEnabled()) {
                this.logger.debug(e);
            }
        }
        // Null when starting or wiring the process threw IOException, so callers must check for
        // null.
        return process;
    }

    /**
     * 设置子进程环境变量
     */
    private void setEnvp(Map<String, String> environment) {
        if (environment == null) {
            return;
        }
        // The inherited environment is cleared, so the child sees only the variables set below.
        environment.clear();
        // The PDI directory defaults to coredb.etl.dir + "/pdi" when coredb.etl.pdi.dir is unset.
        environment.put("COREDB_PDI_DIR", CoreDBConfig.getInstance().getString("coredb.etl.pdi.dir",
                CoreDBConfig.getInstance().getString("coredb.etl.dir") + "/pdi"));
        environment.put("COREDB_ETL_DIR", CoreDBConfig.getInstance().getString("coredb.etl.dir"));
        environment.put("COREDB_LIB_DIR", CoreDBConfig.getInstance().getString("coredb.lib.dir"));
        environment.put("COREDB_JDBC_PATH", CoreDBConfig.getInstance().getString("coredb.jdbc.path"));
        environment.put("COREDB_SYSTEM_PATH", CoreDBConfig.getInstance().getString("coredb.system.path"));
        environment.put("COREDB_CI_RULES_PATH", CoreDBConfig.getInstance().getString("coredb.ci.rules.path"));
        environment.put("JAVA_HOME", CoreDBConfig.getJreDir());
        // SystemRoot is set back because clearing removed it; it defaults to c:\windows.
        environment.put("SystemRoot", CoreDBConfig.getInstance().getString("system.root", "c:\\windows"));

        if (this.logger.isDebugEnabled()) {
            this.logger.debug("执行PDI进程环境变量为：");
            int i = 1;
            for (Map.Entry<String, String> entry : environment.entrySet()) {
                this.logger.debug(String.format("%d: %s=%s", i, entry.getKey(), entry.getValue()));
                i++;
            }
        }
    }

    public static void main(String[] args) {
        ETLMetaData data = new ETLMetaData();
        data.setGroupCode("SYBASE");
        data.setKtrType("DELETE");
        data.setTimeSpan("DAY");
        data.setSrcTable("RES_P_D_SYBASE");
        data.setReservedInterval(111100000L);
        // The ktr type here is DELETE.
        MergeManager.getInstance().runProcess(data, new StringBuffer());
    }
}
