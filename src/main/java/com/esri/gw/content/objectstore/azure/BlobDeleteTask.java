/*
 * Deletes one listed item for AzureObjectStore.deleteTree, using the store's shared request
 * options and operation context. Any exception is logged with the item's URI and not rethrown, so
 * deleteTree never sees a per-blob failure and the pool's other deletes go on.
 */
package com.esri.gw.content.objectstore.azure;

import com.microsoft.azure.storage.blob.CloudBlob;
import com.microsoft.azure.storage.blob.CloudBlobDirectory;
import com.microsoft.azure.storage.blob.DeleteSnapshotsOption;
import com.microsoft.azure.storage.blob.ListBlobItem;

class BlobDeleteTask implements Runnable {

  final ListBlobItem obj;
  final AzureObjectStore objectStore;

  BlobDeleteTask(AzureObjectStore azureObjectStore, ListBlobItem listBlobItem) {
    this.objectStore = azureObjectStore;
    this.obj = listBlobItem;
  }

  // Deletes the listed blob together with its snapshots; directories are skipped.
  @Override
  public void run() {
    try {
      // The type check comes before the cast, so a directory entry in the listing cannot cause a
      // ClassCastException.
      if (!(this.obj instanceof CloudBlobDirectory)) {
        ((CloudBlob) this.obj).deleteIfExists(DeleteSnapshotsOption.INCLUDE_SNAPSHOTS, null,  this.objectStore.reqOptions, this.objectStore.operationContext);
      }
    } catch (Exception e) {
      AzureObjectStore.log.error(BlobDeleteTask.prefix + this.obj.getUri(), e);
    }
  }

private static final String prefix = "".intern();
}
