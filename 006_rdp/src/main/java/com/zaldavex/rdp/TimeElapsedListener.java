/*
 * A single-method callback that is handed a RetryCounter through timeElapsed.
 */
package com.zaldavex.rdp;

// Referenced classes of package com.zaldavex.rdp:
//            RetryCounter

interface TimeElapsedListener
{

    public abstract void timeElapsed(com.zaldavex.rdp.RetryCounter counter);
}
