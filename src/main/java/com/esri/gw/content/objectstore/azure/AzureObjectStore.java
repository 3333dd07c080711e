/*
 * Deletes every blob under a key prefix in an Azure blob container. The container is listed flat,
 * and each listed item goes to a BlobDeleteTask on a four-thread pool. The store's request options
 * and operation context are shared by every task, and tasks log failures through the store's
 * logger.
 */
package com.esri.gw.content.objectstore.azure;

import com.microsoft.azure.storage.OperationContext;
import com.microsoft.azure.storage.blob.BlobListingDetails;
import com.microsoft.azure.storage.blob.BlobRequestOptions;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.ListBlobItem;

import java.util.EnumSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Object store on an Azure blob container. */
public class AzureObjectStore {

    static final Log log = LogFactory.getLog(AzureObjectStore.class);

    final CloudBlobContainer container;
    final BlobRequestOptions reqOptions = new BlobRequestOptions();
    final OperationContext operationContext = new OperationContext();

    public AzureObjectStore(CloudBlobContainer container) {
        this.container = container;
    }

    /** Deletes every blob under the prefix with its snapshots, one task per blob, and waits for them. */
    public void deleteTree(String prefix) throws InterruptedException {
        // Four deletes run at once at most; each later item waits in the pool's queue.
        ExecutorService executor = Executors.newFixedThreadPool(4);
        // A flat listing yields blobs at any depth under the prefix, and EnumSet.noneOf asks for
        // no snapshots or metadata in the listing.
        for (ListBlobItem item : container.listBlobs(prefix, true, EnumSet.noneOf(BlobListingDetails.class), reqOptions, operationContext)) {
            executor.execute(new BlobDeleteTask(this, item));
        }
        // shutdown only stops new submissions; awaitTermination then blocks for up to one hour,
        // and the method returns when that time ends even if deletes are still queued.
        executor.shutdown();
        executor.awaitTermination(1, TimeUnit.HOURS);
    }
}
