/*
 * Base record for one typed, length-prefixed chunk read from an UnsignedDataInputStream for a
 * DisplayHost. bytesRemaining uses the owner's shared byte counter to tell how much of the chunk
 * is left. The 32-bit type holds four byte codes that codeToString renders as characters. isValid,
 * isTerminal and skipPayload are defaults that subclasses can override.
 */
package com.zaldavex.rdp;

// Referenced classes of package com.zaldavex.rdp:
//            DisplayHost, UnsignedDataInputStream

class RdpOrder
    implements java.lang.Cloneable
{

    static final int TYPE_IHDR = 0x49484452;
    static final int TYPE_IDAT = 0x49444154;
    static final int TYPE_IEND = 0x49454e44;

    // bit 5 of the first type byte marks an ancillary chunk
    boolean isAncillary()
    {
        return (type & 0x20000000) != 0;
    }

    // payload plus the 4-byte trailer, minus what has already been consumed
    int bytesRemaining()
    {
        // For example, a 10-byte payload with 6 bytes counted leaves 8. The result is never
        // negative.
        return java.lang.Math.max(0, payloadLength + 4 - owner.byteCounter.getCount());
    }

    protected boolean isValid()
    {
        return true;
    }

    protected boolean isTerminal()
    {
        return false;
    }

    /**
     * A shallow Object.clone, so the copy shares owner and stream with the original.
     */
    RdpOrder copy()
    {
        try
        {
            return (RdpOrder)clone();
        }
        catch(java.lang.CloneNotSupportedException e)
        {
            return null;
        }
    }

    RdpOrder(int chunkType)
    {
        processed = false;
        type = chunkType;
    }

    static java.lang.String codeToString(int type)
    {
        // Each byte is cast straight to a char, so bytes above 127 become Latin-1 code points.
        return (new StringBuilder()).append("").append((char)(type >>> 24 & 0xff)).append((char)(type >>> 16 & 0xff)).append((char)(type >>> 8 & 0xff)).append((char)(type & 0xff)).toString();
    }

    protected void skipPayload()
        throws java.io.IOException
    {
        stream.skipBytes(payloadLength);
    }

    protected DisplayHost owner;
    int payloadLength;
    int type;
    protected UnsignedDataInputStream stream;
    private boolean processed;

}
