/*
 * MIDlet entry point for the browser. The static initializer works out the handset family from the
 * platform name, the heap size and which optional classes exist, then derives an IMEI string and
 * key codes from that family. The constructor lays application properties over the static
 * defaults. startApp builds the canvas and browser once: it checks for an update archive, loads
 * cached archives, then loads the root document twice, waiting for the first load to finish.
 * destroyApp persists the history store, and exit runs it before telling the platform the MIDlet
 * is done.
 */
package midlet;

import history.HistoryKeeper;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.ActinScreen;
import unnamed.ByteLookup;
import unnamed.GameCanvas;
import unnamed.HttpLoader;
import unnamed.NamedEntryInputStream;
import unnamed.PageDocument;
import unnamed.ResourceStore;
import unnamed.UrlStreams;
import unnamed.UrlUtils;

/**
 * 手机主程序
 */
public class Main extends MIDlet implements Runnable {
    /** 生成主对象。
     */
    public Main() {
        // Static field initializers and the static block have already run, so each fallback is the
        // static default; proxy-port must parse as a decimal integer or Integer.parseInt throws
        // out of the constructor.
        partnerId = (getAppProperty("partner_id") == null) ? "0" : getAppProperty("partner_id");
        updateUrl = (getAppProperty("update-url") == null) ? "http://" : getAppProperty("update-url");
        proxyHost = (getAppProperty("proxy-host") == null) ? proxyHost : getAppProperty("proxy-host");
        proxyPort = (getAppProperty("proxy-port") == null) ? proxyPort : Integer.parseInt(getAppProperty("proxy-port"));
        trackerUrl = (getAppProperty("tracker-url") == null) ? trackerUrl : getAppProperty("tracker-url");
        trackerReportUrl = (getAppProperty("tracker-report-url") == null) ? trackerReportUrl : getAppProperty("tracker-report-url");
        imageProxyUrl = (getAppProperty("image-proxy-url") == null) ? imageProxyUrl : getAppProperty("image-proxy-url");
        imageProxyExempt = (getAppProperty("image-proxy-exempt") == null) ? imageProxyExempt : getAppProperty("image-proxy-exempt");

        // instance gives static code access to this MIDlet; display is fetched here because
        // Display.getDisplay needs the MIDlet itself.
        instance = this;
        display = Display.getDisplay(this);
    }

    /** 启动手机
     */
    protected void startApp() {
        // browser doubles as the first-start flag: on a resume after pauseApp only the last line
        // runs and the existing canvas is shown again.
        if (browser == null) {
            /* 初始化 Canvas 对象的全屏显示模式 */
            canvas = new GameCanvas();
            // Touch-capable canvases get [stylus] appended to platformName, which downloadUpdate
            // then sends as the model parameter.
            if (canvas.hasPointerEvents()) platformName += "[stylus]";
            canvas.setFullScreenMode(true);

            /* 初始化透明层次 */
            canvas.alphaLevels = display.numAlphaLevels();

            /* 首次显示画面内容 */
            display.setCurrent(canvas);
            // serviceRepaints after repaint makes the pending paint finish before the blocking
            // work below, so each status message is on screen before the wait begins.
            canvas.repaint();
            canvas.serviceRepaints();

    /* 下载最新增量更新文件 */
    boolean hasUpdate = downloadUpdate(true);

    /* 显示缓存加载提示信息 */
    canvas.message = "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u043a\u044d\u0448...";
    canvas.repaint();
    canvas.serviceRepaints();

        /* 加载缓存归档 */
        ByteLookup[] lookups = loadArchiveDefinitions();

        /* 文件加载结束，关闭界面提示信息 */
        canvas.message = null;
        // The status message is cleared and redrawn before the browser takes over the canvas.
        canvas.repaint();
        canvas.serviceRepaints();

            /* 初始化浏览器管理器 */
            browser = new ActinScreen(canvas);
            // lookups may be null when no archive could be loaded.
            browser.lookups = lookups;
            if (hasUpdate) {
                // The flag value 2 is set only when downloadUpdate returns true, that is when no
                // update archive was already stored or the check was not manual.
                browser.flags |= 2;
            }

            // The canvas forwards its input to the browser from here on.
            canvas.controller = browser;

            /* 加载根文档 */
            PageDocument doc = browser.loadDocument(browser.rootNode, null, -1,
            134217729, null);

            /* 等待加载过程及其相关脚本处理结束 */
            while (doc != null && doc.getAttribute("doc.loading.msg") != null) {
                // Polls every 500 ms while the first load still carries doc.loading.msg; a null
                // doc skips the wait.
                try {
                    Thread.sleep(500);
                } catch (Throwable t) { }
            }

            /* 再次加载根文档 */
            browser.loadDocument(browser.rootNode, null, -1,
            0, null);

            /* 读取应用程序属性中配置的软键键值 */
            if (getAppProperty("PHONE_LSOFT_KEY") != null) {
                // Property values override the static soft-key codes; a non-numeric value is
                // ignored and the static code stays.
                try {
                    softKeyLeft = Integer.parseInt(getAppProperty("PHONE_LSOFT_KEY"));
                } catch (Exception ex) { }
            }

            if (getAppProperty("PHONE_RSOFT_KEY") != null) {
                try {
                    softKeyRight = Integer.parseInt(getAppProperty("PHONE_RSOFT_KEY"));
                } catch (Exception ex) { }
            }
        }

        // Runs on every start and resume.
        display.setCurrent(browser.canvas);
    }

    /** 暂停并允许 MIDlet 程序对象关闭时进行清理处理的方法。
     */
    protected void pauseApp() { }

    /** 关闭手机
     */
    protected void destroyApp(boolean cond) {
        // Only the history store is written here; browser has to exist already, which startApp
        // guarantees once it has run.
        ActinScreen sa = browser;

        /* 保存历史记录数据库 */
        HistoryKeeper hk = (HistoryKeeper)sa.getProvider("histkeeper");
        if (hk != null && hk.historyDb != null) hk.historyDb.save();
    }

    /** 退出手机应用程序。
     */
    public final void exit() {
        try {
            // Failures in destroyApp are swallowed so notifyDestroyed still runs.
            destroyApp(false);
        } catch (Exception ex) { }
        notifyDestroyed();
    }

    /**
     * 下载更新
     */
    public static boolean downloadUpdate(boolean manual) {
        /* 更新文件的校验值 */
        int checksum = 0;


        /* 如果打开更新文件成功，则认为已经下载，此时没有必要再重复下载 */
        if (manual) {
InputStream inputStream = UrlStreams.openInput("rms:///update.har[|har|]/home.html");
try { inputStream.close(); } catch (Throwable t) { }
            // With manual set, an update archive that already opens at its home.html entry counts
            // as downloaded, and the method returns false before any network use.
            if (inputStream != null) return false;
        }

        /* 提示显示正在搜索更新版本的操作 */
        if (manual) {
            // Sets a status message on the canvas; with manual set, canvas must already exist.
            canvas.message = "\u041f\u043e\u0438\u0441\u043a \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0439";
            canvas.repaint();
            canvas.serviceRepaints();

            /* 初始化网络开关状态 */
            HttpLoader.useProxy = true;
            // Manual checks start with the proxy on and anti-push off; the probe loop below
            // toggles the proxy setting.
            HttpLoader.antiPushEnabled = false;
        }

        /* 尝试连接，失败时切换代理开关后重试 */
        int tryCount = 0;
        HttpLoader client = null;
        String prefixUrl = updateUrl;
        String continueUrl = prefixUrl;

        // Up to three probes of updateUrl, only when manual. Each failure flips useProxy, so
        // attempts run with the proxy on, off, then on again, and the first success keeps the
        // setting that worked for the download below; the probe's response is not read.
        while (manual && tryCount++ < 3) {
            try {
                client = new HttpLoader(continueUrl, null, null);
                client.execute();
                break;
            } catch (Throwable t) {
                t.printStackTrace();
                if (manual) HttpLoader.useProxy = !HttpLoader.useProxy;
            } finally {
                // The probe connection is closed on every pass, whether it succeeded or failed.
                if (client != null) client.close();
                client = null;
            }
        }

        /* 检查本地更新文件，并计算校验值 */
        InputStream in = UrlStreams.openInput("rms:///update.har");
        // checksum stays 0 when no local archive exists or checksumming fails; the server receives
        // it as hash.
        if (in != null) {
            try {
                checksum = NamedEntryInputStream.computeChecksum(in);
            } catch (Exception ex) {
            } finally {
                try { in.close(); } catch (Exception ex) { }
            }
        }

        /*
          下载在线更新文件
         */
        OutputStream out = null;

        try {
            /* 执行 HTTP 数据请求 */
            String url = new StringBuffer(prefixUrl)
                .append("?action=download")
                .append('&').append("model=").append(UrlUtils.urlEncode(platformName, true))
                .append('&').append("platform=").append(platform)
                .append('&').append("pid=").append(partnerId)
                .append('&').append("hash=").append(checksum)
                .toString();

            // Example with the defaults, platform 0, pid 0 and no local archive: updateUrl
            // followed by ?action=download&model=<encoded platformName>&platform=0&pid=0&hash=0.
            // An empty Accept-Encoding header goes with the request.
            client = new HttpLoader(url, new String[] { "Accept-Encoding" },
                                    new String[] { "" });
            client.execute();

            /* 检查返回内容类型是否为 HAR 格式 */
            byte[] body = null;
            // The stored archive is replaced only on HTTP 200 with exactly the archive content
            // type checked here and a non-null body; any other reply leaves the local file
            // unchanged.
            if (client.responseCode == 200 &&
                (client.contentType != null && client.contentType.equals("application/hanghai-archive"))
                && (body = client.responseBody) != null) {
                /* 下载更新文件 */
                out = UrlStreams.openOutput("rms:///update.har");

                /* 打开连接成功之后，写入数据内容 */
                out.write(body);
                out.close();
            }
        } catch (Throwable t) {
            // Network and storage errors are printed and swallowed, so the method still returns
            // true.
            t.printStackTrace();
        } finally {
            if (client != null) client.close();
            try { out.close(); } catch (Throwable t) { }
        }

        /* 已执行更新检查，返回真 */
        return true;
    }

    /**
     加载归档缓存定义文件中列出的归档
     @return 归档数组，没有可用归档时为 null。
     */
    private static ByteLookup[] loadArchiveDefinitions() {
        /* 读取归档缓存定义文件 */
        String definitions = UrlStreams.readText("jar:///arcache.def", "ISO-8859-1");
        // Returns null when the definition file is absent from the jar.
        if (definitions == null) return null;

        /* 按行拆分 */
        String[] paths = UrlUtils.split(definitions, 0, definitions.length(), '\n');

        // Each line of the file is taken as one archive path.
        if (paths.length == 0) return null;

        /* 逐个加载归档 */
        Vector oVec = new Vector();

        for (int i = 0, count = paths.length; i < count; ++i) {
            // An archive that fails to load is skipped without stopping the rest.
            ResourceStore ras = new ResourceStore(paths[i]);

            try {
                ras.load();
                oVec.addElement(ras);
            } catch (Throwable t) { }
        }

        if (oVec.size() == 0) return null;

        // copyInto requires every stored ResourceStore to be a ByteLookup in order to fill this
        // array.
        ByteLookup[] result = new ByteLookup[oVec.size()];
        oVec.copyInto(result);

        return result;
    }

    public void run() {
        // Clears the browser's running flag; before startApp has created the browser this does
        // nothing.
        if (browser != null) browser.running = false;
    }

    /** 测试当前平台是否有所需的类。
     */
    private static final boolean isClassAvailable(String className) {
        try {
            // Any Throwable, linkage errors included, counts as the class being absent.
            Class.forName(className);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** 获取系统属性设置。
     */
    private static final String getSystemProperty(String key) {
        try {
            // A failure such as a security exception is reported as a missing property.
            return System.getProperty(key);
        } catch (Throwable t) {
            return null;
        }
    }

    /** 合作伙伴编号。
     */
    public static String partnerId = "0";

    /** Update server URL, from the application property update-url.
     */
    public static String updateUrl = "http://";

    /** X-Online-Host proxy host and port, from the application properties proxy-host and proxy-port.
     */
    public static String proxyHost = "203.0.113.10";
    public static int proxyPort = 80;

    /** Download tracker ping and report URLs, from tracker-url and tracker-report-url.
     */
    public static String trackerUrl = "http://tracker.example/null";
    public static String trackerReportUrl = "http://tracker.example:4080/tvoy/downloading";

    /** Image transcoding proxy URL prefix and the image URL it leaves alone, from image-proxy-url
     * and image-proxy-exempt.
     */
    public static String imageProxyUrl = "http://timg.baidu.com/timg?tc&fsize=3&size=";
    public static String imageProxyExempt = "http://3g.sina.com.cn/3g/static/get_image/get_image.php";

    /** 单实例主程序对象。
     */
    public static Main instance;

    /** 手机显示界面及对象。
     */
    public static Display display;

    /** 手机画板及对象。
     */
    public static GameCanvas canvas;

    /** 浏览器管理对象。
     */
    private static ActinScreen browser;

    /** 手机机型编号。
     */
    public static int platform = 0;

    /** 塞班（Symbian）机型。
     */
    public static final int PP_SYMBIAN = 22;

    /** 摩托罗拉（Motorola）机型，有 Dialer 类但无 batterylevel 属性。
     */
    public static final int PP_MIE_IA10 = 3;

    /** 摩托罗拉（Motorola）机型。
     */
    public static final int PP_MIE_Q5 = 2;

    /** 诺基亚（Nokia）。
     */
    public static final int PP_NK = 0;

    /** 索尼爱立信（Sony Ericsson）。
     */
    public static final int PP_SE_SMI = 1;

    /**
     * 索尼爱立信 JP-5。
     */
    public static final int PP_SE_JP5 = 8;

    /**
     * 索尼爱立信 JP-6。
     */
    public static final int PP_SE_JP6 = 9;

    /**
     * 索尼爱立信 JP-7。
     */
    public static final int PP_SE_JP7 = 10;

    /**
     * 索尼爱立信 JP-8。
     */
    public static final int PP_SE_JP8 = 11;

    /**
     * 三星（Samsung）。
     */
    public static final int PP_SA = 7;

    /**
     * 西门子（Siemens）。
     */
    public static final int PP_SIE = 21;

    /**
     * TIANYU 天宇。
     */
    public static final int PP_TY = 12;

    /** 手机软按键 value。
     */
    public static int softKeyLeft = 0;
    public static int softKeyRight = 0;
    /**
     * softKeyMiddle is set only for PP_MIE_Q5 and PP_MIE_IA10 and stays 0 elsewhere.
     */
    public static int softKeyMiddle = 0;

    /** 手机按键 value。
     */
    public static int keyCodeBack = 0;
    /**
     * keyCodeBack and keyCodeClear are set only for the PP_SE_* families, keyCodeSelect only for
     * PP_SE_JP6, JP7 and JP8.
     */
    public static int keyCodeClear = 0;
    public static int keyCodeSelect = 0;

    /** 手机按键 value。
     */
    public static int keyCodeUp;
    /**
     * keyCodeUp and keyCodeDown keep the Java default 0 except on PP_SE_JP6, JP7 and JP8.
     */
    public static int keyCodeDown;

    /** 手机识别名称，初始值取自系统属性 microedition.platform。
     */
    public static String platformName;

    /** 手机 IMEI 串号。
     */
    public static String imei;

    /** 静态初始化方法。
     */
    static {

        // Runs when the class loads, before the constructor and startApp; a missing platform
        // property becomes the empty string so the lower-case matching below still works.
        if ((platformName = getSystemProperty("microedition.platform")) == null) platformName = "";

        String low = platformName.toLowerCase();
        // The branches are tried in order and the first match wins. platform starts at 0, which
        // equals PP_NK, so a device matching none of them is treated as PP_NK in the IMEI and key
        // tables below.
        if (low.indexOf("nokia") >= 0 ||
            (low.indexOf("panasonic") >= 0 && low.indexOf("x700") >= 0) ||
            (low.indexOf("sendo") >= 0 && low.indexOf("x") >= 0)) {
            platform = PP_NK;

            /* 根据内存总量识别 Symbian 手机 */
            Runtime rt = Runtime.getRuntime();
            int total = (int)rt.totalMemory();
            // A total heap of exactly 512 KB or 2 MB keeps PP_NK; any other size, e.g. 3 MB, marks
            // the device PP_SYMBIAN and appends [symbian].
            if (total != 512 * 1024 && total != 2048 * 1024) {
                platform = PP_SYMBIAN;
                platformName += "[symbian]";
            }
        }
        else if (low.indexOf("sony") >= 0 && low.indexOf("ericsson") >= 0) {
            platform = PP_SE_SMI;

            /* 根据可用的可选 API 判断 JP 版本 */
            if (isClassAvailable("javax.microedition.global.ResourceManager")) {
                // Optional APIs are tested from the JP-8 level down, so the highest level present
                // wins; e.g. a device offering only FileConnection ends as PP_SE_JP5, and one with
                // none of them stays PP_SE_SMI without a suffix.
                platform = PP_SE_JP8;
                platformName += "[jp8]";
            }
            else if (isClassAvailable("javax.microedition.amms.GlobalManager")) {
                platform = PP_SE_JP7;
                platformName += "[jp7]";
            }
            else if (isClassAvailable("javax.wireless.messaging.MultipartMessage")) {
                platform = PP_SE_JP6;
                platformName += "[jp6]";
            }
            else if (isClassAvailable("javax.microedition.io.file.FileConnection")) {
                platform = PP_SE_JP5;
                platformName += "[jp5]";
            }
        }
        else if (low.indexOf("tianyu") >= 0) {
            platform = PP_TY;
        }
        else if (isClassAvailable("com.motorola.phonebook.PhoneBookRecord") ||
                 isClassAvailable("com.motorola.io.ConnectorEvent") ||
                 isClassAvailable("com.motorola.extensions.ScalableJPGImage") ||
                 isClassAvailable("com.motorola.phone.Dialer")) {
            // Any one of the four classes selects PP_MIE_Q5.
            platform = PP_MIE_Q5;
            /* 有 Dialer 类但无 batterylevel 属性时视为另一机型。
             */
            if (isClassAvailable("com.motorola.phone.Dialer")) {
                // Having the Dialer class but no batterylevel property switches to PP_MIE_IA10.
                if (getSystemProperty("batterylevel") == null) platform = PP_MIE_IA10;
            }
        }
        else if (isClassAvailable("com.samsung.util.SMS") ||
                 isClassAvailable("com.samsung.util.AudioClip") ||
                 isClassAvailable("com.samsung.util.Vibration")) {
            platform = PP_SA;
        }
        else if (isClassAvailable("com.siemens.mp.lcdui.Image")) {
            platform = PP_SIE;
        }

        /* 初始化 IMEI 串号 */
        switch (platform) {
            // Each detected family reads its own IMEI property.
            case PP_SE_SMI: case PP_SE_JP5: case PP_SE_JP6:
            case PP_SE_JP7: case PP_SE_JP8:
            /* 如果为 Sony，则使用 SE 标准 */
            imei = getSystemProperty("com.sonyericsson.imei");
            break;

            case PP_SA:
            /* 如果为 SAMSUNG，则使用 SA 标准 */
            imei = getSystemProperty("com.samsung.imei");
            break;

            case PP_SIE:
            /* 如果为 Siemens，则使用 SIE 标准 */
            imei = getSystemProperty("com.siemens.imei");
            break;

            default:
            /* 依次尝试 Nokia 及通用属性。
             */
            imei = getSystemProperty("com.nokia.IMEI");
            // The default branch covers PP_NK, PP_SYMBIAN, PP_TY and both PP_MIE codes, trying
            // three property names in turn.
            if (imei == null) imei = getSystemProperty("com.nokia.imei");
            if (imei == null) imei = getSystemProperty("phone.imei");
            break;
        }

        // imei is never null after this line.
        if (imei == null) imei = "";

        /* 初始化手机按键 */
        switch (platform) {
        // PP_TY has no case here, so its soft keys stay 0 unless application properties set them
        // in startApp.
        case PP_NK:
        case PP_SYMBIAN:
            softKeyLeft  = -6;
            softKeyRight = -7;
            break;
        case PP_SE_SMI:
        case PP_SE_JP5:
        case PP_SE_JP6:
        case PP_SE_JP7:
        case PP_SE_JP8:
            softKeyLeft  = -6;
            softKeyRight = -7;
            keyCodeBack = -8;
            keyCodeClear = -11;
            break;
        case PP_MIE_Q5:
        case PP_MIE_IA10:
            softKeyLeft  = -21;
            softKeyRight = -22;
            softKeyMiddle = -23;
            break;
        case PP_SA:
            softKeyLeft  = -6;
            softKeyRight = -7;
            break;
        case PP_SIE:
            softKeyLeft = -1;
            softKeyRight = -4;
            break;
        }

        // Only JP-6, JP-7 and JP-8 get navigation and select codes; JP-7 differs only in its
        // select code.
        switch (platform) {
        case PP_SE_JP6:
        case PP_SE_JP8:
            keyCodeUp   = -36;
            keyCodeDown = -37;
            keyCodeSelect = -26;
            break;

        case PP_SE_JP7:
            keyCodeUp   = -36;
            keyCodeDown = -37;
            keyCodeSelect = -24;
            break;
        }
    }
}
