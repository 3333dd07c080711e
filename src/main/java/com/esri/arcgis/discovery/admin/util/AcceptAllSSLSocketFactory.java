/*
 * Wraps an SSLSocketFactory taken from an SSLContext whose protocol name is built once in a static
 * initializer, and forwards every socket and cipher-suite call to it. Two of the four-argument
 * createSocket overloads also read and update static state: branchFlag here and
 * SiteManager.socketFlowCounter there. Each of those overloads' updates depends on the value the
 * other one maintains.
 */
package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.portal.admin.core.site.SiteManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.SecureRandom;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * This SSLSocketFactory verifies server certificates with the platform's default trust managers.
 *
 */
public class AcceptAllSSLSocketFactory extends SSLSocketFactory {

	/**
	 * Static and unsynchronized, so every instance and thread sees the same value; only the
	 * four-argument createSocket overloads read or toggle it.
	 */
	public static boolean branchFlag;
	/**
	 * Assigned only by the constructor, and left null if SSLContext setup throws.
	 */
	private SSLSocketFactory delegate;

    /**
     * SSLContext protocol name, computed once when the class loads.
     */
    private static final String protocol;
    static 
    {
        char chars[] = "".toCharArray();
        int pos = 0;
        int length = chars.length;
        char buffer[] = chars;
        int limit = length;
        char ch;
        for(boolean more = limit > pos; more; more = pos < limit)
        {
            char target[] = buffer;
            int targetPos = pos;
            do
            {
                ch = target[targetPos];
                byte key;
                // Each character is XORed with one of five keys, chosen by its position modulo 5,
                // and the result is written back into the same array.
                switch(pos % 5)
                {
                default:
                    key = 119;
                    break;

                case 0:
                    key = 49;
                    break;

                case 1:
                    key = 95;
                    break;

                case 2:
                    key = 62;
                    break;

                case 3:
                    key = 69;
                    break;
                }
                ch ^= key;
                target[targetPos] = ch;
                pos++;
                limit = limit;
                // Any nonzero limit leaves the inner loop after one character, so the outer loop
                // advances one position per pass until pos reaches limit.
                if(limit != 0)
                {
                    break;
                }
                target = buffer;
                targetPos = limit;
            } while(true);
        }
        // Interning returns the canonical String instance for the decoded value.
        String value = (new String(buffer)).intern();
        protocol =value;
    }
    
    public AcceptAllSSLSocketFactory() 
    {
        try 
        {
            SSLContext sslContext = SSLContext.getInstance(protocol); // choose the protocol here, not the type!
            // Null key-manager and trust-manager arguments make the context fall back to the
            // installed providers' defaults.
            sslContext.init(null, (TrustManager[]) null, new java.security.SecureRandom());
            delegate = sslContext.getSocketFactory();
        } 
        catch (Exception ex) 
        {
        	// The exception is only printed, so construction still completes.
        	ex.printStackTrace(System.err);
        }
    }
    
    public static SocketFactory getDefault() 
    {
        // Each call builds a new SSLContext rather than reusing an existing factory.
        return new AcceptAllSSLSocketFactory();
    }  
    
    public Socket createSocket(Socket s,String host, int port,boolean autoClose) throws IOException 
    {
    	return delegate.createSocket(s, host, port,autoClose);
    	
    }
    
    public String[] getDefaultCipherSuites() 
    {
    	return delegate.getDefaultCipherSuites();
    }
    
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException 
    {
    	return delegate.createSocket(host, port);
    	
    }

    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException 
    {
        // The flag is captured before the socket is created and flips only when the shared counter
        // is nonzero; for example, counter 1 and flag true leave the flag false.
        boolean flag = AcceptAllSSLSocketFactory.branchFlag;
    	Socket socket = delegate.createSocket(host, port, localHost, localPort);
        if(SiteManager.socketFlowCounter != 0)
        {
            AcceptAllSSLSocketFactory.branchFlag = !flag;
        }
    	
    	return socket;
    }

    public Socket createSocket(InetAddress host, int port) throws IOException 
    {
    	return delegate.createSocket(host, port);
    
    }

    public Socket createSocket(InetAddress address, int port,InetAddress localAddress, int localPort) throws IOException 
    {
        boolean flag = AcceptAllSSLSocketFactory.branchFlag;
    	Socket socket = delegate.createSocket(address, port, localAddress, localPort); 
    	// Uses the flag value read before connecting; for example, flag true and counter 0 leave
    	// the counter at 1, after which the other four-argument overload starts flipping the flag.
    	if(flag)
        {
            SiteManager.socketFlowCounter++;
        }
    	return socket;
    }

    public String[] getSupportedCipherSuites() 
    {
    	return delegate.getSupportedCipherSuites();
    
    }

}
