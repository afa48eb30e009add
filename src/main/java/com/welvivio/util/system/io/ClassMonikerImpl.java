package com.welvivio.util.system.io;

import com.welvivio.util.IDispose;
import com.welvivio.util.IMoniker;
import com.welvivio.util.JVMEnvironmentHelper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/***************************************************************************
 * ClassMonikerImpl
 * com.welvivio.util.system.io.ClassMonikerImpl
 * 
 * Moniker implementation. Implements a class moniker (i.e. a JAR 
 * file); a name after the '!' opens that entry of the JAR, otherwise the file itself.
 ***************************************************************************/
public class ClassMonikerImpl implements IMoniker,
        IDispose
{

    /**
     * The actual string name of the moniker file
     */
    private String m_strMoniker = null;
    /**
     * Text before the first '!' of the moniker, trimmed, or the whole moniker when it has no '!'.
     * It stays null when the moniker is null or parsing fails.
     */
    private String m_strFileName = null;
    private String m_strEntryName = null;
    private OutputStream m_out = null;
    private InputStream m_in = null;

    /**
     * constructor for ClassMonikerImpl. Initializes the moniker instance
     * 
     * @param strMoniker
     *            String that identifies the class moniker (i.e. a jar name)
     */
    public ClassMonikerImpl(String strMoniker)
    {
        try
        {
            StringBuffer sb = new StringBuffer();
            this.m_strMoniker = strMoniker;
            this.m_strFileName = __getMonikerItem(this.m_strMoniker, sb);
            // The text after the first '!', if any, names an entry of the JAR.
            this.m_strEntryName = sb.toString();
        } catch (Exception e)
        {
            // Exceptions are reported only when RUNTIME_OPTIMIZATION_LEVEL is above 5. Otherwise
            // they are swallowed, and the fields keep whatever was assigned before the failure.
            if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5)
            {
                JVMEnvironmentHelper
                        .DbgOut("ClassMonikerImpl::Exception: " + e.toString()); //$NON-NLS-1$
            } // endif
        }
    }

    /**
     * private method __getMonikerItem returns the current moniker item
     * 
     * @param strMoniker
     *            String moniker to use
     * @param sbRemainder
     *            StringBuffer reference for the monikers remainder
     * @return the string moniker item parsed from the moniker
     */
    private String __getMonikerItem(String strMoniker, StringBuffer sbRemainder)
    {
        // Example: "lib/app.jar ! a/B.class" returns "lib/app.jar", and the remainder gets "
        // a/B.class", untrimmed. With no '!' the moniker comes back untrimmed and the remainder is
        // empty. A null moniker returns null and leaves the remainder untouched.
        String strRet = null;
        try
        {

            if (strMoniker != null)
            {
                if (sbRemainder != null)
                {
                    // Cleared first so that a moniker without '!' leaves an empty remainder, not
                    // text from an earlier call.
                    sbRemainder.setLength(0);
                } // endif

                // Only the first '!' splits. Any later '!' stays in the remainder, so the
                // remainder can be parsed again for the next item.
                int idx = strMoniker.indexOf("!"); //$NON-NLS-1$
                if (idx > -1)
                {
                    strRet = strMoniker.substring(0, idx);
                    if (strRet != null)
                    {
                        strRet = strRet.trim();
                    } // endif

                    if (sbRemainder != null)
                    {
                        sbRemainder.append(strMoniker.substring(idx + 1));
                    } // endif

                } // endif
                else
                {
                    strRet = strMoniker;
                } // end else

            } // endif
        } catch (Exception e)
        {
            strRet = null;
            if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5)
            {
                JVMEnvironmentHelper.DbgOut("ClassMonikerImpl::__getMonikerItem Exception:" //$NON-NLS-1$
                        + e.toString());
            } // endif
        }
        return strRet;
    }

    /**
     * Primary business facet: Returns an OutputStream to the resource represented
     * by the moniker content
     * 
     * @param strFileName
     *            name of the moniker
     * @param strEntryName
     *            name of the entry in the class
     * @return java.io.OutputStream reference
     */
    private OutputStream __getOutputStream(String strFileName,
            String strEntryName)
    {
        try
        {
            // With an entry name this writes that entry of the JAR; otherwise FileOutputStream
            // creates the file or truncates it. If opening fails, null is returned.
            if ((strEntryName != null) && (strEntryName.length() > 0))
                this.m_out = new ZipMonikerImpl(strFileName + "!" + strEntryName).getMonikerOutputStream(); //$NON-NLS-1$
            else
                this.m_out = new FileOutputStream(strFileName);
        } catch (Exception e)
        {
            this.m_out = null;
            if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5)
            {
                JVMEnvironmentHelper.DbgOut("ClassMonikerImpl::__getOutputStream Exception:" //$NON-NLS-1$
                        + e.toString());
            } // endif
        }
        return this.m_out;
    }

    /**
     * Primary business facet: Returns an InputStream to the resource represented
     * by the moniker content.
     * 
     * @param strFileName
     *            name of the moniker
     * @param strEntryName
     *            name of the entry in the class
     * @return java.io.InputStream reference
     */
    private InputStream __getInputStream(String strFileName,
                                         String strEntryName)
    {
        try
        {
            // With an entry name this reads that entry of the JAR. If opening fails, null is
            // returned.
            if ((strEntryName != null) && (strEntryName.length() > 0))
                this.m_in = new ZipMonikerImpl(strFileName + "!" + strEntryName).getMonikerInputStream(); //$NON-NLS-1$
            else
                this.m_in = new FileInputStream(strFileName);
        } catch (Exception e)
        {
            this.m_in = null;
            if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5)
            {
                JVMEnvironmentHelper.DbgOut("ClassMonikerImpl::__getInputStream Exception:" //$NON-NLS-1$
                        + e.toString());
            } // endif
        }
        return this.m_in;
    }

    /**
     * Primary business facet: Returns the string moniker that represents this
     * moniker's content
     * 
     * @return String moniker
     */
    @Override
    public String getMoniker()
    {
        return this.m_strMoniker;
    }

    /**
     * Primary business facet: sets the string moniker to represent this moniker's
     * content
     * 
     * @param strMoniker
     *            String moniker to use
     */
    @Override
    public void setMoniker(String strMoniker)
    {
        StringBuffer sb = new StringBuffer();
        this.m_strMoniker = strMoniker;
        // Parsed again, so the stream methods open the file and entry the new moniker names.
        this.m_strFileName = __getMonikerItem(this.m_strMoniker, sb);
        this.m_strEntryName = sb.toString();
    }

    /**
     * Primary business facet: Returns an InputStream to the resource represented
     * by the moniker content
     * 
     * @return java.io.InputStream reference
     */
    @Override
    public InputStream getMonikerInputStream()
    {
        return __getInputStream(m_strFileName, m_strEntryName);
    }

    /**
     * Primary business facet: Returns an OutputStream to the resource represented
     * by the moniker content
     * 
     * @return java.io.OutputStream reference
     */
    @Override
    public OutputStream getMonikerOutputStream()
    {
        return __getOutputStream(m_strFileName, m_strEntryName);
    }

    /**
     * Releases resources; nothing is held open by this implementation.
     */
    @Override
    public void dispose()
    {
    } // end dispose()
}
