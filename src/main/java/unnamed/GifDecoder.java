/*
 * Decodes GIF87a or GIF89a data held in a byte array, one frame per call, and paints each decoded
 * frame onto one shared mutable Image sized from the logical screen. decodeFrame walks the stream
 * from readPos. On the first pass it reads the header and the global color table. It then reads
 * extension and image-descriptor blocks until it finds an image, LZW-decodes that image row by row
 * into the pixels buffer and draws it through buildImage. Every low-level read goes through
 * readBytes into the shared block array, so each readBlock or readColorTable call overwrites what
 * the previous read left there. The position in the animation lives in readPos, frameIndex and
 * frameCount between calls, and the stream rewinds once fewer than 16 bytes remain.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GifDecoder
{
    private byte[] data;                // 缓冲区: 包含的文件数据内容
    private int readPos;                // 当前读位置
    /**
     * Holds the unsigned values of the most recent read; 280 entries cover the largest sub-block,
     * whose length byte can be at most 255.
     */
    private int[] block;                // 用于临时存储数据块的缓冲区
    private static final int[] interlaceStep;   // 隔行数据隔行扫描步骤
    private static final int[] interlaceStart;  // 隔行数据隔行扫描起始
    
    /**
     * Advanced in decodeFrame's finally block on every call, including calls that return null, so
     * it can run ahead of frameIndex and make a later call decode and drop frames until the two
     * meet.
     */
    private int frameCount;          // 请求解码的帧序号(每次调用后自增)
    private int frameIndex;          // 已解码的最后一帧的索引
    /**
     * Created only when an image is decoded while frameCount is 0, and left alone on rewind; every
     * later frame is drawn over it, so frames build on one another.
     */
    private Image frameImage;        // 用于动画的帧图像
    private int frameX;              // 帧在页面中相对左上角的偏移 X
    private int frameY;              // 帧在页面中相对左上角的偏移 Y
    private int width;               // 当前帧图像的宽度
    private int height;              // 当前帧图像的高度
    private int screenWidth;         // 逻辑显示的宽度
    private int screenHeight;        // 逻辑显示的高度
    private boolean hasGlobalColorTable; // 是否存在全局颜色表
    private boolean hasLocalColorTable;  // 是否存在本地颜色表
    private int colorCount;              // 全局颜色表中颜色的个数
    private int localColorCount;         // 本地颜色表中颜色的个数
    private int[] globalColorTable;      // 全局颜色表
    private int[] localColorTable;       // 本地颜色表
    private int[] pixels;         // 帧图像像素数据缓冲
    private boolean interlaced;          // 是否使用隔行扫描
    private int transparentIndex;        // 透明颜色在颜色表中的索引
    private int currentColor;      // 当前行的扫描颜色
    private int runStart;        // 相同颜色段的起始位置
    private int runLength;       // 连续使用相同颜色的长度
    
    private int blockPos;           // 数据块缓冲读位置
    private int blockRemaining;     // 数据块中未读的数据长度
    private boolean endOfData;          // 标记是否已经到达解码数据的结尾
    /**
     * Each new byte goes above the bits already held, so the low bits are always the oldest and
     * the next code is taken from the bottom.
     */
    private long bitBuffer;      // 解码的位数据缓冲
    private int bitCount;           // 解码的位数据缓冲中的有效位个数
    
    // 隔行数据隔行的扫描步骤表
    static
    {
        // Rows of an interlaced image come in four passes: rows 0, 8, 16 and so on, then 4, 12 and
        // so on, then 2, 6 and so on, then every odd row.
        interlaceStep = new int[] {8, 8, 4, 2};
        interlaceStart = new int[] {0, 4, 2, 1};
    }
    
    public GifDecoder(byte[] data)
    {
        // A value of -1 means no frame has been decoded yet, so the first call reads the file
        // header.
        this.frameIndex = -1;
        this.frameImage = null;
        this.frameX = 0;
        this.frameY = 0;
        // A value of -1 means no transparent index applies until a graphic control extension sets
        // one.
        this.transparentIndex = -1;
        this.block = new int[280];
        this.frameCount = 0;
        this.data = data;
        this.readPos = 0;
    }
    
    /**
     * 帧序号自增
     */
    private void advanceFrame()
    {
        frameCount++;
    }
    
    public final Image decodeFrame()
    {
        // Fewer than 16 bytes left counts as the end of the stream: state is reset and readPos
        // rewound, so this call starts again from the header, which lets the animation loop after
        // the trailer.
        if((data.length - readPos) < 16)
        {
            // 剩余数据不足, 从头重新开始解码
            this.frameIndex = -1;
            this.block = new int[280];
            this.transparentIndex = -1;
            this.colorCount = 0;
            this.hasGlobalColorTable = false;
            this.globalColorTable = null;
            this.width = 0;
            this.height = 0;
            this.localColorCount = 0;
            this.hasLocalColorTable = false;
            this.interlaced = false;
            this.localColorTable = null;
            this.blockRemaining = 0;
            this.bitCount = 0;
            this.frameCount = 0;
            this.readPos = 0;
        }
        
        // The finally clause advances frameCount on every exit, so each call asks for the frame
        // after the previous request.
        try
        {
            if(frameCount <= frameIndex)
            {
                return null; // 请求的帧已经解码过
            }
            // 读文件头
            if(frameIndex < 0)
            {
                // 读取前6个字节的文件类型, GIF 89a/87a
                if(!readBytes(6) || block[0] != 0x47
                    || block[1] != 0x49 || block[2] != 0x46 
                    || block[3] != 0x38 || (block[4] != 0x37 && block[4] != 0x39) 
                    || block[5] != 0x61)
                {
                    return null;
                }
                // 读取逻辑显示大小
                boolean everything_is_ok = false;
                // Logical screen descriptor: bytes 0 to 3 hold the little-endian width and height,
                // and byte 4 packs the global table flag (0x80) with the size bits.
                if(readBytes(7))
                {
                    screenWidth = (block[1] << 8) | block[0];
                    screenHeight = (block[3] << 8) | block[2];
                    // The low three bits n give 2^(n+1) entries: n = 7 gives 2 << 7 = 256, and n =
                    // 0 gives 2.
                    colorCount = 2 << (block[4] & 0x7);   // 颜色数
                    hasGlobalColorTable = testFlag(block[4], 0x80);  // 是否存在全局颜色表
                    globalColorTable = null;
                    // Without the flag no table is read and globalColorTable stays null; with the
                    // flag, a short read fails the whole header.
                    if(!hasGlobalColorTable || readColorTable(colorCount, true))
                    {
                        everything_is_ok = true;   
                    }
                }
                if(!everything_is_ok)
                {
                    return null;    
                }
            }
            // 读数据块(包括帧控制数据)
            for(;;)
            {
                // 读数据块标识
                if(!readBytes(1))
                {
                    return null;
                }
                // 0x3B为GIF文件结束标识符, 结束解码
                if(block[0] == 0x3B)
                {
                    // readPos stays just past the trailer; the rewind at the top happens on a
                    // later call, once fewer than 16 bytes remain.
                    return null;
                }
                else if(block[0] == 0x21)   // 0x21为扩展块标识
                {
                    boolean everything_is_ok = false;
                    if(readBytes(1))
                    {
                        // 扩展块标签
                        switch(block[0])
                        {
                            // The single sub-block of the graphic control extension is read into
                            // block, with the packed flags in block[0] and the transparent color
                            // index in block[3].
                            case 0xF9: // 0xF9为图形控制扩展块标识
                                // 读图形控制扩展块
                                if(readBlock() < 0)
                                {
                                    // A short read still sets everything_is_ok, so the loop goes
                                    // on to read the next marker byte.
                                    everything_is_ok = true; // 到达结尾
                                    break;
                                }
                                // block[0]为图形控制扩展的打包字段(Graphic Control Extension Packed Field)
                                if((block[0] & 0x1) != 0)
                                {
                                    // Bit 0 of the packed field is the transparency flag; the
                                    // index then applies to every later image until another
                                    // control extension changes it.
                                    transparentIndex = block[3];     // 透明颜色在颜色表中的索引
                                }
                                else
                                {
                                    transparentIndex = -1;
                                }
                                // 跳过剩余的子数据块
                                while(readBlock() > 0)
                                {
                                }
                                everything_is_ok = true;
                                break;
                            default:
                                // Any other extension label is skipped one sub-block at a time
                                // until the zero-length terminator; a short read also leaves the
                                // loop, and both outcomes count as success.
                                for(;;)
                                {
                                    // 读数据扩展块
                                    int sz = readBlock();
                                    if(sz > 0)
                                    {
                                        continue;
                                    }
                                    if(sz < 0)
                                    {
                                        break;
                                    }
                                    else
                                    {
                                        everything_is_ok = true;
                                        break;
                                    }
                                }
                                everything_is_ok = true;
                                break;
                        }
                    }
                    if(!everything_is_ok)
                    {
                        return null;
                    }
                }
                else if(block[0] == 0x2C) // 0x2C为压缩图像数据块的标识
                {
                    boolean everything_is_ok = false;
                    // Image descriptor: four little-endian 16-bit values (left, top, width,
                    // height), then a packed byte holding the local table flag (bit 7), the
                    // interlace flag (bit 6) and the table size bits.
                    if(readBytes(9))
                    {
                        // Image Descriptor数据块信息
                        frameX = (block[1] << 8) | block[0];          // 图像相对于逻辑显示的左上角的位置 (x)
                        frameY = (block[3] << 8) | block[2];          // 图像相对于逻辑显示的左上角的位置 (y)
                        width  = (block[5] << 8) | block[4];          // 图像宽度
                        height = (block[7] << 8) | block[6];          // 图像高度
                        hasLocalColorTable = testFlag(block[8], (1 << 7));  // 是否使用局部颜色表
                        // Computed even when bit 7 is clear; it is used only when a local table
                        // follows.
                        localColorCount = 2 << (block[8] & 0x7);      // 局部颜色表中颜色的数目
                        interlaced = testFlag(block[8], (1 << 6));          // 是否使用隔行扫描
                        localColorTable = null;
                        if(!hasLocalColorTable || readColorTable(localColorCount, false))
                        {
                            everything_is_ok = true;    
                        }
                    }
                    if(!everything_is_ok)
                    {
                        return null;
                    }
                    Image nextFrame = null;
                    int pass = 0;     // 隔行扫描扫描到的遍数
                    
                    // LZW string table: each code above the roots maps to prefix (the previous
                    // code) plus suffix (its last pixel), and 4096 is the 12-bit code limit;
                    // pixStack holds one code's expanded string in reverse.
                    int[] prefix = new int[4096];
                    int[] suffix = new int[4096];
                    int[] pixStack = new int[8192];
                    
                    // 接下来为图像解码信息
                    if(readBytes(1))
                    {
                        int data_size = block[0]; // LZW 最小编码长度
                        // A minimum code size above 11 would need codes wider than 12 bits, and
                        // the product check keeps width * height from overflowing the size of the
                        // pixels array.
                        if(data_size > 11 || (long) width * height > Integer.MAX_VALUE)
                        {
                            return null;
                        }
                        // A local table, when present, overrides the global one for this image
                        // only.
                        int[] colorTable = globalColorTable;
                        if(hasLocalColorTable)
                        {
                            colorTable = localColorTable;
                        }
                        if(colorTable == null)
                        {
                            return null;
                        }
                        // 首帧时按逻辑显示大小(至少容下首帧)创建帧图像
                        if(frameCount == 0)
                        {
                            // Sized to hold both the logical screen and the first frame's extent;
                            // later frames do not resize it.
                            frameImage = Image.createImage(Math.max(screenWidth, frameX + width), Math.max(screenHeight, frameY + height));
                        }
                        // Allocated for each frame at that frame's size, and fillRun indexes it as
                        // y * width + x.
                        pixels = new int[width * height];
                        if(transparentIndex >= 0 && transparentIndex < colorTable.length)
                        {
                            // 只改本帧的副本, 颜色表本身留给以后的帧
                            int[] frameTable = new int[colorTable.length];
                            System.arraycopy(colorTable, 0, frameTable, 0, frameTable.length);
                            colorTable = frameTable;
                            // 0x00FF0000 has a zero alpha byte, so createRGBImage with alpha
                            // processing makes this index fully transparent.
                            colorTable[transparentIndex] = 0x00FF0000; // 透明色(alpha 为 0)
                        }
                        // 初始化解码相关变量
                        int clear = 1 << data_size;       // 清除码(Clear Code)
                        int end_code = clear + 1;         // 结束码(End of Code)
                        int code_size = data_size + 1;    // 当前代码大小, 即当前编码的长度
                        int str_code = clear + 2;         // 下一个可用的编码
                        int pix_code = -1;                // 上一个编码
                        int first = -1;                   // 上一个字符串的首字符
                        // Codes below clear are roots, and each root's string is the single pixel
                        // value equal to the code.
                        for(int i = 0; i < clear; i++)
                        {
                            suffix[i] = i;
                        }
                        int spi = 0;   // 解码栈中的当前栈顶位置
                        // The bit reader is reset for each image; blockRemaining 0 forces a
                        // sub-block read before the first byte is used.
                        bitCount = 0;
                        blockRemaining = 0;
                        bitBuffer = 0;
                        endOfData = false;
                        blockPos = -1;
                        int py = 0;    // 解码时在图像中的 Y 坐标
                        // Rows are written at py, which differs from row when the image is
                        // interlaced; any stop leaves the rest of pixels at 0, which the
                        // alpha-aware image treats as transparent.
                        decode:
                        for(int row = 0; row < height; row++)
                        {
                            int npix = 0;     // 数据扫描时在图像中的 X 坐标
                            while(npix < width)
                            {
                                //////////////////// 扫描解码 ///////////////////////
                                if(spi == 0)
                                {
                                    // 读取下一个编码
                                    int code;
                                    // Tops up the bit buffer one byte at a time from the current
                                    // sub-block, pulling the next sub-block when this one is used
                                    // up, until it holds a whole code.
                                    for(;;)
                                    {
                                        if(bitCount < code_size)
                                        {
                                            if(endOfData)
                                            {
                                                // 数据结束
                                                code = -1;
                                                break;
                                            }
                                            if(blockRemaining == 0)
                                            {    
                                                // 一个数据块使用完, 读下一个数据块
                                                blockRemaining = readBlock();
                                                blockPos = 0;
                                                if(blockRemaining <= 0)
                                                {
                                                    endOfData = true;
                                                }
                                            }
                                            if(!endOfData)
                                            {
                                                // With 3 bits already held, the new byte is shifted
                                                // left by 3 so it sits above them.
                                                bitBuffer += block[blockPos] << bitCount;
                                                blockPos++;
                                                bitCount += 8;
                                                blockRemaining--;
                                                continue;
                                            }
                                        }
                                        // Takes the low code_size bits; code_size 9 masks with
                                        // 0x1FF.
                                        code = (int) bitBuffer & ((1 << code_size) - 1);
                                        bitBuffer = bitBuffer >> code_size;
                                        bitCount -= code_size;
                                        break;
                                    }
                                    
                                    if(code < 0)
                                    {
                                        break decode;
                                    }
                                    // A code beyond the next free entry cannot be expanded, so it
                                    // ends the image just as the end code does.
                                    if(code > str_code || code == end_code)
                                    {
                                        // 停止并结束解码
                                        break decode;
                                    }
                                    if(code == clear)    
                                    {
                                        // 初始化
                                        code_size = data_size + 1;
                                        str_code = clear + 2;
                                        pix_code = -1;
                                        // spi is still 0, so the next pass of the pixel loop reads
                                        // another code.
                                        continue;
                                    }
                                    // The first code after a clear is a root: it is output as is
                                    // and becomes the previous code, with no new table entry.
                                    if(pix_code == -1)
                                    {
                                        pixStack[spi++] = suffix[code];
                                        pix_code = code;
                                        first = code;
                                        continue;
                                    }
                                    
                                    int tmp = code;
                                    // This is the code being defined right now: its string is the
                                    // previous string plus that string's first pixel, so first is
                                    // pushed and expansion continues from pix_code.
                                    if(code == str_code)
                                    {
                                        pixStack[spi++] = first;
                                        code = pix_code;
                                    }
                                    
                                    // Walks the prefix chain pushing suffixes, last pixel first;
                                    // the walk stops at a root, whose own value is the first
                                    // pixel.
                                    while(code > clear)
                                    {
                                       pixStack[spi++] = suffix[code];
                                       code = prefix[code];
                                    }
                                    
                                    first = suffix[code];
                                    
                                    // When the table is full, decoding stops for the rest of this
                                    // image rather than waiting for a clear code.
                                    if(str_code >= 4096)
                                    { 
                                        // 编码表已满, 结束解码
                                        break decode;
                                    }
                                    
                                    pixStack[spi++] = first;
                                    
                                    // The new entry is the previous string plus the first pixel of
                                    // the current one.
                                    prefix[str_code] = pix_code;
                                    suffix[str_code] = first;
                                    
                                    str_code++;
                                    
                                    // Codes widen when the next free code no longer fits: with
                                    // code_size 9, str_code reaching 512 makes codes 10 bits, and
                                    // the width stops at 12.
                                    if((str_code >= (1 << code_size)) && (str_code < 4096))
                                    {
                                        code_size++;
                                    }
                                    
                                    // tmp keeps the code as read, because the expansion above
                                    // rewrote code.
                                    pix_code = tmp;
                                }
                                //////////////////// 逐个像素点绘制到 RGB 缓冲 ////////////////////
                                spi--;
                                // Popping reverses the pushes, which gives the string's pixels
                                // left to right.
                                int pix = pixStack[spi];
                                // An index outside the color table ends the image.
                                if(pix < 0 || pix >= colorTable.length)
                                {
                                     break decode;
                                }
                                // Neighbouring pixels of one color in a row collect into a run
                                // from runStart, which fillRun writes on a color change or at the
                                // row's last pixel.
                                if(npix == 0)
                                {
                                    runLength = 0;
                                    currentColor = colorTable[pix];
                                    runStart = 0;
                                    // 宽度为 1 时首个像素也是最后一个, 应该直接绘制
                                    if(npix == (width - 1))
                                    {
                                        fillRun(npix, py, npix, currentColor);
                                    }
                                }
                                else if(currentColor != colorTable[pix])
                                {
                                    // 不同的颜色
                                    fillRun(runStart, py, runStart + runLength, currentColor);
                                    runLength = 0;
                                    currentColor = colorTable[pix];
                                    runStart = npix;
                                    // 最后一个像素, 应该直接绘制
                                    if(npix == (width - 1))
                                    {
                                        // The new color starts on the last pixel, so that pixel is
                                        // written alone.
                                        fillRun(npix, py, npix, colorTable[pix]);
                                    }
                                }
                                else
                                {
                                    // 相同的颜色, 先积累
                                    runLength++;
                                    // A run covers runLength + 1 pixels: runStart 3 with runLength
                                    // 2 fills columns 3 to 5.
                                    if(npix == (width - 1))
                                    {
                                        fillRun(runStart, py, runStart + runLength, currentColor);
                                    }
                                }
                                npix++;
                            }
                            
                            // Interlaced example with height 10: pass 0 writes rows 0 and 8, pass
                            // 1 row 4, pass 2 rows 2 and 6, and pass 3 rows 1, 3, 5, 7 and 9.
                            if(interlaced)
                            {   
                                py += interlaceStep[pass];
                                // A while loop is needed because a pass can start below the image:
                                // with height 1, passes 1 to 3 all start at or past row 1, pass
                                // goes past 3 and decoding ends.
                                while(py >= height)
                                {
                                    pass++;
                                    if (pass > 3)
                                    {
                                        break decode;
                                    }
                                    py = interlaceStart[pass];
                                }
                            }
                            else
                            {
                                py++;    
                            }
                        }
                        // The frame is composited onto frameImage; the result is null only if
                        // building or drawing throws.
                        nextFrame = buildImage();
                    }
                    
                    // 返回当前帧图像数据
                    frameIndex++;
                    // Frames decoded here but not yet requested are still drawn onto frameImage,
                    // and the loop then reads on toward the frame that frameCount asks for.
                    if(frameIndex < frameCount)
                    {
                        // 不是请求的帧
                        continue;
                    }
                    return nextFrame;
                }
            }
        }
        finally
        {
            // 帧动画自增
            advanceFrame();
        }
    }
    
    /**
     * Writes colorRGB into row y of pixels from x through xlast inclusive, so x == xlast writes
     * one pixel; the caller keeps both within 0..width-1.
     */
    private void fillRun(int x, int y, int xlast, int colorRGB)
    {  
        int p = y * width + x;
        for(int i = 0; i < xlast - x + 1; i++)
        {
            pixels[p++] = colorRGB;
        }
    }
    
    /**
     * Wraps pixels as an alpha-aware image and draws it at the frame offset onto the shared
     * frameImage, then returns that shared image rather than the frame alone; any exception from
     * creating or drawing yields null.
     */
    private Image buildImage()
    {
        try
        {
            Image img = Image.createRGBImage(pixels, width, height, true);
            Graphics g = frameImage.getGraphics();
            g.drawImage(img, frameX, frameY, Graphics.TOP | Graphics.LEFT);
            return frameImage;
        }
        catch(Exception ex)
        {
            return null;
        }
    }
    
    /**
     * 读取颜色表
     * @param count   颜色表中颜色的个数
     * @param global  是否是全局颜色表
     * @return 是否读取成功
     */
    private boolean readColorTable(int count, boolean global)
    {
        int[] table = new int[count];
        for(int i = 0; i < count; i++)
        {
            if(!readBytes(3))
            {   
                return false;
            }
            // Each 3-byte entry becomes an opaque 0xFFRRGGBB value: bytes 0x12, 0x34, 0x56 give
            // 0xFF123456. A short read returns false and stores no partial table.
            table[i] = (block[0] << 16) | (block[1] << 8) | (block[2]) | 0xFF000000;
        }
        if(global)
        {
            this.globalColorTable = table;
        }
        else
        {
            this.localColorTable = table;
        }
        return true;
    }
    
    /**
     * 读取单个数据块
     * @return 数据块大小
     */
    private int readBlock()
    {
        // 读数据块标识
        if(!readBytes(1))
        {
            return -1; 
        }
        // A size of 0 is the block terminator and nothing more is read; for a non-zero size, the
        // payload overwrites block from index 0, replacing the size byte.
        int size = block[0];
        if(size != 0 && !readBytes(size))
        {   
            return -1;
        }
        return size;
    }
    
    /**
     * 读取指定长度字节
     * @param count 字节长度
     * @return 标识成功读取或者失败
     */
    private boolean readBytes(int count)
    {
        // Fails and leaves readPos unchanged unless readPos + count stays below data.length.
        if((readPos + count) >= data.length)
        {
            return false;
        }
        for(int i = 0; i < count; i++)
        {
            // Java bytes are signed, so values -128..-1 are shifted into 128..255.
            int v = data[readPos + i];  
            if(v < 0)
            {
                v += 256; // 转换为无符号值
            }
            block[i] = v;
        }
        readPos += count;
        return true;
    }
    
    /**
     * 判断整数位标志是否存在
     * @param num  整数
     * @param mask 待测试标志
     * @return 是否存在该标志
     */
    private static final boolean testFlag(int num, int mask)
    {
        // True only when every bit of mask is set in num.
        if((num & mask) == mask)
        {
            return true;    
        }
        return false;
    }
}
