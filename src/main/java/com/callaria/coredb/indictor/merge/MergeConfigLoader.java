/*
 * Loads mergeConfig.properties once, lazily, and derives the ETL directory layout from one root
 * setting. The root is coredb.etl.dir, or user.dir/etl when that is not set. conf and pdi are
 * built under it, and the ktr template directory is conf. The repository path comes from the
 * PDIRepository property and falls back to the template directory. A failed load leaves the
 * properties empty, so every getter falls back to its default.
 */
package com.callaria.coredb.indictor.merge;

import com.callaria.coredb.CoreDBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 归并配置加载类
 *
 */
public class MergeConfigLoader {
    private final static transient Log logger = LogFactory.getLog(MergeConfigLoader.class);
    //维护配置文件的属性结构
    private Properties prop = new Properties();
    /**
     * Created on the first getInstance call. The synchronized getter keeps concurrent first calls
     * from building two instances.
     */
    private static MergeConfigLoader inst;

    /**
     * 私有构造函数
     */
    private MergeConfigLoader() {
        this.loadMergeConfig();
    }

    /**
     * 获得该单例类实例对象
     *
     * @return
     */
    public synchronized static MergeConfigLoader getInstance() {
        if (inst == null) {
            inst = new MergeConfigLoader();
        }
        return inst;
    }

    /**
     * 加载归并配置文件
     *
     * @return
     */
    private Properties loadMergeConfig() {
        // The root directory is read from CoreDBConfig, so that setting must be in place before
        // the first getInstance call.
        String filename = this.getETLConfDir() + "/mergeConfig.properties";
        //读取配置文件的io流
        FileInputStream fis = null;
        try {
            //读取配置文件
            File file = new File(filename);
            fis = new FileInputStream(file);
            // 加载文件
            this.prop.load(fis);
        } catch (IOException e) {
            // A missing or unreadable file is logged and does not stop construction, so lookups
            // return defaults or null.
            this.logger.warn(String.format("加载归并配置文件[%s]失败,请正确配置coredb.etl.dir变量",filename));
            if (this.logger.isDebugEnabled()) {
                this.logger.debug(e);
            }
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    this.logger.warn("文件关闭异常！");
                    if (this.logger.isDebugEnabled()) {
                        this.logger.debug(e);
                    }
                }
            }
        }
        return this.prop;
    }

    /**
     * 获得etl的配置目录
     */
    public String getETLConfDir() {
        return this.getETLDir() + "/conf";
    }

    /**
     * 获得etl根目录
     *
     * @return
     */
    public String getETLDir() {
        return CoreDBConfig.getInstance().getString(
                "coredb.etl.dir",
                System.getProperty("user.dir") + "/etl");
    }

    /**
     * 获得PDI根目录
     *
     * @return
     */
    public String getPDIHomePath() {
        return this.getETLDir() + "/pdi";
    }

    /**
     * PDI存放ktr,kjb等文件的资料库目录 优先从归并配置文件中读取，否则从ktr模板目录中获取 供pdi程序启动时使用
     *
     * @return
     */
    public String getPDIRepositoryPath() {
        String repository = this.prop.getProperty("PDIRepository");
        // An empty PDIRepository value counts as missing, so ktr files go to the etl conf
        // directory.
        if (repository == null || repository.length() == 0) {
            repository = this.getPDITemplatePath();
        }
        return repository;
    }

    /**
     * 获得ktr模板文件存放路径
     *
     * @return
     */
    public String getPDITemplatePath() {
        return this.getETLConfDir();
    }

    /**
     * 获得对应key在properties文件中的值
     *
     * @param key
     * @return
     */
    public String getProp(String key) {
        return this.prop.getProperty(key);
    }

    /**
     * 取得最大并行进程数量
     *
     * @return
     */
    public int getMaxProcess() {
        // A non-numeric maxProcess value makes parseInt throw NumberFormatException; a missing one
        // gives 3.
        return Integer.parseInt(this.prop.getProperty("maxProcess", "3"));
    }

    /**
     * 取得过期间隔时间间隔
     *
     * @return
     */
    public String getExpiredInterval() {
        return this.prop.getProperty("expiredInterval", "m5");
    }


}
