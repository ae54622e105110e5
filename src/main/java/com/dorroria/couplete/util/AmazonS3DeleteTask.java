/*
 * Deletes one object from a fixed S3 bucket on a background thread, and only when deleteObject
 * returns without an AmazonClientException does it post an empty message (what 0) to the caller's
 * handler on the UI thread.
 */
package com.dorroria.couplete.util;

import android.os.AsyncTask;
import android.os.Handler;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.DeleteObjectRequest;

public class AmazonS3DeleteTask extends AsyncTask<Object, Void, Boolean> {

  private String filename;
  private AWSCredentials credentials;
  private Handler handler;

  public AmazonS3DeleteTask( String filename, AWSCredentials credentials, Handler handler ){
    this.filename = filename;
    this.credentials = credentials;
    this.handler = handler;
  }

  @Override
  protected Boolean doInBackground(Object... params) {
    try {
      AmazonS3Client s3c = Utils.newS3Client( credentials );
      // The key is the filename exactly as passed in; unlike the upload tasks, no ".jpg" is
      // appended here.
      DeleteObjectRequest s3req = new DeleteObjectRequest( "couplete", filename );
      s3c.deleteObject( s3req );
    } catch( AmazonClientException e ){
      return false;
    }

    // True only if deleteObject returns without throwing, so the handler is
    // notified only after the call completes.
    return true;
  }

  @Override
  protected void onPostExecute(Boolean aBoolean) {
    super.onPostExecute(aBoolean);
    // A failed delete sends nothing, so the handler only ever hears of success; with a null
    // handler, success is silent too.
    if( aBoolean ){
      if( handler != null ) handler.sendEmptyMessage( 0 );
    }
  }
}
