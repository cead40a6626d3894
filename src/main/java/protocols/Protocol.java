package protocols;

import java.io.IOException;

import ntc.configurations.Configuration;

import belrivio.PhyLinkProvider;

public interface Protocol 
{
    /*
     * Interface type in order to notify the progress of this protocol.
     */ 
    public interface ProgressListener 
    {
        /**
         * Value passed to new_progress to mark a finished operation rather than an intermediate
         * step.
         */
        public final double COMPLETED = 100000;
        public void new_progress(double progress);
        public void set_msg(String msg);
    }
    
    /*
     * Start writing a codeplug.
     */ 
    public void start_write(PhyLinkProvider phy_link, Configuration conf, Protocol.ProgressListener listener);
    
    /*
     * Start read a codeplug.
     */ 
    public void start_read(PhyLinkProvider phy_link, Configuration conf, Protocol.ProgressListener listener); 
    
    /*
     * Stop a writing or reading operation
     */ 
    public void stop(); 
    
    /*
     * Check if the protocol has stopped the underlying task or not.
     */ 
    public boolean isStopped();
    
    /*
     * FeatureNotSupportedException: Operation not supported by this protocol
     */
    public class FeatureNotSupportedException extends IOException 
    {
        /**
         * Because this extends IOException, any handler that catches IOException also receives it.
         */
        public FeatureNotSupportedException(String msg) 
        {
            super(msg);
        }
    }
    
    /*
     * Result code of the last operation.
     */
    public int getLastResult();
    
}
