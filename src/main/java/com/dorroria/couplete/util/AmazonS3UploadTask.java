/*
 * Uploads a local file to a fixed S3 bucket under a ".jpg" key and reports the result through a
 * Handler, with the same message flow as the public upload task. The difference is that on success
 * the bundle's "filename" entry holds a full URL instead of the bare key. Failure events and
 * exceptions from putObject send an empty message with what 8, guarded by the shared resultSent
 * flag.
 */
package com.dorroria.couplete.util;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ProgressEvent;
import com.amazonaws.services.s3.model.ProgressListener;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.dorroria.couplete.server.ServerRequestHelper;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class AmazonS3UploadTask extends AsyncTask<Object, Void, Boolean> {

  private String path;
  private String filename;
  private AWSCredentials credentials;
  private Handler handler;
  private final AtomicBoolean resultSent = new AtomicBoolean();

  public AmazonS3UploadTask( String path, String filename, AWSCredentials credentials, Handler handler ){
    this.path = path;
    // Example: "abc" becomes the key "abc.jpg".
    this.filename = filename + ".jpg";
    this.credentials = credentials;
    this.handler = handler;
  }

  @Override
  protected Boolean doInBackground(Object... params) {
    try{
      File file = new File( path );
      AmazonS3Client s3c = Utils.newS3Client( credentials );
      // The key given here is replaced by setKey below.
      PutObjectRequest s3req = new PutObjectRequest( "wish-images", credentials.getAWSAccessKeyId(), path );
      s3req.setFile( file );
      s3req.setKey( filename );
      s3req.setProgressListener(new ProgressListener() {
        @Override
        public void progressChanged(ProgressEvent evt) {
          int eventCode = evt.getEventCode();
          switch( eventCode ){
            // upload failed
            case 8:
              if( resultSent.compareAndSet( false, true ) ) handler.sendEmptyMessage( 8 );
              break;
            // upload completed
            case 4:
              Message msg = new Message();
              Bundle b = new Bundle();
              // With LOCAL_SERVER non-null, the URL is its value followed by
              // "/wish-images/abc.jpg". Otherwise it is the fixed public S3 regional URL for the
              // bucket followed by the key.
              b.putString( "filename", (ServerRequestHelper.LOCAL_SERVER != null ? ServerRequestHelper.LOCAL_SERVER + "/wish-images/" : "https://s3-ap-northeast-1.amazonaws.com/wish-images/") + filename );
              msg.setData( b );
              // The flag is set before sending, so a later failure event or exception cannot
              // follow this success with a what 8 message.
              resultSent.set( true );
              handler.sendMessage( msg );
              break;
          }
        }
      });
      s3c.putObject( s3req );

    }catch( Exception e ){
      Utils.LOG_REMOTE(e);
      // Failures are logged remotely, and what 8 is sent only if no result was reported yet.
      if( resultSent.compareAndSet( false, true ) ) handler.sendEmptyMessage( 8 );
    }
    // True is returned regardless of outcome; the handler messages are the only signal of success
    // or failure.
    return true;
  }
}
