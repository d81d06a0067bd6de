/*
 * Runs a batch download or delete of device files behind a progress dialog. A separately obtained
 * shared instance listens for device event packets. A batch instance receives the activity, the
 * file list and a BusyListener. startDownload or startDelete shows the dialog and starts at index
 * 0, and each completion callback calls downloadFile or deleteFile with the next index. When the
 * index reaches the list size, the dialog is dismissed and a success toast is shown. currentIndex
 * is the shared cursor read by getCurrentName, getDownloadUrl, getProgressText and the download
 * namer. The cancelled flag pauses the chain while a cancel confirmation is showing. The
 * getInstance singleton never touches files; it only owns the socket, the reader thread and the
 * message listener.
 */
package com.ralledor.cardvr.ui.filetransfer;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.midrive.base.ui.BaseProjectActivity;
import com.mibetro.midrive.base.ui.view.HorizontalProgressDialog;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.download.DownloadListener;
import com.mibetro.midrive.download.DownloadManager;
import com.mibetro.midrive.download.cache.FileNameGenerator;
import com.ralledor.cardvr.R;
import com.ralledor.cardvr.api.ApiUrls;
import com.ralledor.cardvr.model.FileNode;
import com.ralledor.cardvr.net.Callback;
import com.ralledor.cardvr.net.request.DeleteRequest;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.List;

/**
 * Downloads or deletes the files in order, one at a time, behind a progress dialog. currentIndex
 * names the file in flight. BusyListener reports whether a download is running.
 * <p>
 * The shared instance (getInstance) receives the device's event packets instead: UDP datagrams on
 * ApiUrls.getEventPort, each a text of "key=value" lines (LF) read by the parse methods.
 */
public class FileTransferManager {

    /**
     * Only the download path reports true. The delete path never reports busy and only sends false
     * from its cancel listener.
     */
    public interface BusyListener {
        void onBusyChanged(boolean isBusy);
    }

    private BusyListener listener;
    private List<FileNode> files;

    private BaseProjectActivity context;

    private HorizontalProgressDialog progressDialog;
    private MessageDialog dialog;
    private DownloadManager downloader;
    private DeleteRequest deleteTask;

    /**
     * Index of the file in flight. downloadFile and deleteFile set it before starting work, so
     * every name, URL and progress text derived from it refers to that file.
     */
    private int currentIndex;

    private static FileTransferManager instance;
    /**
     * Written under the instance lock but read without it by the receiver thread. volatile makes
     * each new value visible to that thread.
     */
    private volatile DeviceMessageListener messageListener;
    private DatagramSocket eventSocket;

    private FileTransferManager() {
    }

    /**
     * The shared event instance is created lazily under the class lock. It is separate from every
     * instance built by the public batch constructor.
     */
    public static synchronized FileTransferManager getInstance() {
        if (instance == null) {
            instance = new FileTransferManager();
        }
        return instance;
    }

    /**
     * Replaces the listener; the first call opens the event socket and its receiving thread.
     */
    public synchronized void registerListener(DeviceMessageListener listener) {
        // The listener is replaced even when the socket cannot be opened. In that case eventSocket
        // stays null, so the next call tries to open it again.
        messageListener = listener;
        if (eventSocket == null) {
            try {
                eventSocket = new DatagramSocket(ApiUrls.getEventPort(BaseApplication.getAppContext()));
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            // The thread keeps its own reference, so it goes on using this socket even after
            // finalize clears the field.
            final DatagramSocket socket = eventSocket;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // One 2048-byte buffer is reused for every packet. A datagram longer than the
                    // buffer is truncated to 2048 bytes, and each packet is turned into a String
                    // before the next receive overwrites the buffer.
                    byte[] buffer = new byte[2048];
                    // closing the socket in finalize ends the loop
                    while (!socket.isClosed()) {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        try {
                            socket.receive(packet);
                            // Reads the volatile field once into a local, so a listener cleared
                            // between the null check and the call cannot cause a null dereference.
                            DeviceMessageListener listener = messageListener;
                            if (listener != null) {
                                listener.onMessage(new String(packet.getData(), 0, packet.getLength(), "UTF-8"));
                            }
                        } catch (IOException e) {
                            // Any receive failure ends the thread, including the SocketException
                            // raised when the socket is closed during a blocking receive.
                            return;
                        }
                    }
                }
            }, "DeviceEvents").start();
        }
    }

    /**
     * Drops the listener and closes the event socket.
     */
    @Override
    public synchronized void finalize() {
        // Once eventSocket is back to null, a later registerListener opens a fresh socket and
        // starts a new thread.
        messageListener = null;
        if (eventSocket != null) {
            eventSocket.close();
            eventSocket = null;
        }
    }

    /**
     * The finished short clip, as the device names it, e.g. "SD:\Share\SHORT_20240517_090507.MP4".
     */
    public static String parseFileName(String packet) {
        return parseValue(packet, "ShortRecord.file");
    }

    /**
     * Returns the text after "Camera.Preview.MJPEG.status.mode=", or null when that line is
     * absent.
     */
    public static String parseMode(String packet) {
        return parseValue(packet, "Camera.Preview.MJPEG.status.mode");
    }

    public static String parseStatus(String packet) {
        return parseValue(packet, "Camera.Preview.MJPEG.status.record");
    }

    public static String parseDeviceIp(String packet) {
        return parseValue(packet, "Device.ip");
    }

    /**
     * The value of the line "key=value", or null when the packet has no such line.
     */
    private static String parseValue(String packet, String key) {
        // Only LF separates lines, so a CR before an LF stays at the end of the value. The first
        // matching line wins. Because "=" is part of the prefix, "Device.ip" does not match a line
        // "Device.ipv6=v". The rest of the line is returned unchanged, so "k=a=b" gives "a=b" for
        // key "k".
        for (String line : packet.split("\n")) {
            if (line.startsWith(key + "=")) {
                return line.substring(key.length() + 1);
            }
        }
        return null;
    }

    /**
     * Files are saved under DCIM/ plus the configured directory name. The namer ignores the URL
     * path it is given and names the file from getCurrentName, which is why currentIndex must
     * already point at the file being downloaded. Cutting at the last "/" keeps the slash, so
     * "/x/y.MP4" yields "/y.MP4".
     */
    public FileTransferManager(BaseProjectActivity context, List<FileNode> files, final BusyListener listener) {
        this.context = context;
        this.files = files;
        this.listener = listener;
        downloader = new DownloadManager.Builder(context).setDirectory(DownloadManager.getDir(context, "DCIM/"+context.getString(R.string.midr_v1_dcim_directory))).setNamer(new FileNameGenerator() {
            @Override
            public String generate(String path) {
                return getCurrentName().substring(getCurrentName().lastIndexOf("/"));
            }
        }).build();
    }

    /**
     * True while the user is being asked to confirm a cancel. downloadFile and deleteFile return
     * at once, and the delete callbacks stop advancing, until a resume path clears it.
     */
    private boolean cancelled;

    public void startDownload() {
        // An empty list does nothing: no dialog and no busy report.
        if (files.size() > 0) {
            cancelled = false;
            progressDialog = new HorizontalProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.midr_v1_browser_downloading));
            progressDialog.setProgressInfo("", 0);
            // This fires when the progress dialog itself is cancelled, for example by the confirm
            // button below, and aborts the transfer in flight.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    downloader.cancel(getDownloadUrl());
                }
            });
            // Stops the current download and asks for confirmation. Choosing cancel or dismissing
            // the question clears the flag and restarts the same file from the beginning. Choosing
            // confirm cancels the progress dialog, which triggers the listener above.
            progressDialog.setCancelListener(new HorizontalProgressDialog.CancelListener() {
                @Override
                public void onCancel() {
                    cancelled = true;
                    listener.onBusyChanged(false);
                    downloader.cancel(getDownloadUrl());
                    dialog = new MessageDialog(context);
                    dialog.setMessage(context.getString(R.string.midr_v1_browser_download_cancel));
                    dialog.setLeftButton(context.getString(R.string.cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cancelled = false;
                            downloadFile(currentIndex);
                        }
                    });
                    dialog.setRightButton(context.getString(R.string.confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            progressDialog.cancel();
                        }
                    });
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            cancelled = false;
                            downloadFile(currentIndex);
                        }
                    });
                    dialog.show();
                }
            });
            progressDialog.show();
            downloadFile(0);
            listener.onBusyChanged(true);
        }
    }

    public void downloadFile(final int index) {
        if (cancelled) {
            return;
        }
        if (index >= files.size()) {
            listener.onBusyChanged(false);
            progressDialog.dismiss();
            context.showToast(context.getString(R.string.midr_v1_download_success));
        } else {
            listener.onBusyChanged(true);
            currentIndex = index;
            downloader.download(getDownloadUrl(), null, new DownloadListener() {
                @Override
                public void onVerifying() {
                }

                @Override
                public void onProgress(long totalSize, long dealSize) {
                    // The percentage uses long arithmetic before the int cast, so large files do
                    // not overflow. For example, 3,000 of 12,000 bytes gives 25.
                    int progress = (int) (100 * dealSize / totalSize);
                    progressDialog.setProgressInfo(getProgressText(), progress);
                }

                @Override
                public void onCancel() {
                    listener.onBusyChanged(false);
                }

                @Override
                public void onSuccess(File file) {
                    // sendBroadcastSync delivers to local receivers before returning, so they see
                    // the finished file name before the next download starts and moves
                    // currentIndex.
                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
                    Intent intent = new Intent("action.download.devcie.file");
                    intent.putExtra("name", getCurrentName());
                    localBroadcastManager.sendBroadcastSync(intent);
                    downloadFile(index + 1);
                }

                @Override
                public void onError() {
                    listener.onBusyChanged(false);
                    // Keeps only the part after the last separator: "/x/y.MP4" becomes "y.MP4".
                    String filename = getCurrentName().substring(getCurrentName().lastIndexOf(File.separator) + 1);
                    String message = filename + context.getString(R.string.midr_v1_download_fail);
                    dialog = new MessageDialog(context);
                    dialog.setMessage(message);
                    // For the last file, the left button simply ends the batch. Otherwise it skips
                    // to the next file with the bar reset to 0. Retry repeats the same index, and
                    // dismissing the dialog ends the batch.
                    if (index + 1 >= files.size()) {
                        dialog.setLeftButton(context.getString(R.string.cancel), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                listener.onBusyChanged(false);
                                progressDialog.dismiss();
                            }
                        });
                    } else {
                        dialog.setLeftButton(context.getString(R.string.midr_v1_jump), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                progressDialog.setProgressInfo(getProgressText(), 0);
                                downloadFile(index + 1);
                            }
                        });
                    }
                    dialog.setRightButton(context.getString(R.string.midr_v1_retry), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            downloadFile(index);
                        }
                    });
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            listener.onBusyChanged(false);
                            progressDialog.dismiss();
                        }
                    });
                    dialog.show();
                }

                @Override
                public void onNoSpace() {
                    listener.onBusyChanged(false);
                    progressDialog.dismiss();
                    context.showToast(context.getString(R.string.midr_v1_storage_unavailable));
                }

                @Override
                public void onExists() {
                }
            }, true);
        }
    }

    /**
     * Shows the same dialog flow as startDownload, but progress advances per completed file
     * instead of per byte. No busy=true is reported.
     */
    public void startDelete(){
        if (files.size() > 0) {
            cancelled = false;
            progressDialog = new HorizontalProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.midr_v1_browser_deleteing));
            progressDialog.setProgressInfo("", 0);
            progressDialog.setCancelListener(new HorizontalProgressDialog.CancelListener() {
                @Override
                public void onCancel() {
                    cancelled = true;
                    listener.onBusyChanged(false);
                    dialog = new MessageDialog(context);
                    dialog.setMessage(context.getString(R.string.midr_v1_browser_delete_cancel));
                    dialog.setLeftButton(context.getString(R.string.cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            resumeDelete();
                        }
                    });
                    dialog.setRightButton(context.getString(R.string.confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The dialog is closed here only if the request in flight has already
                            // finished. Otherwise the request's own callback, seeing cancelled,
                            // cancels the progress dialog once the message dialog is no longer
                            // showing.
                            if(deleteTask.isCompleted()){
                                progressDialog.dismiss();
                            }
                        }
                    });
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            resumeDelete();
                        }
                    });
                    dialog.show();
                }
            });
            progressDialog.show();
            deleteFile(0);
        }
    }

    /**
     * A request that finished while the question was open had its result dropped by the cancelled
     * check, so its result is replayed here from isValid. A request that is still running simply
     * continues the chain through its callback now that the flag is clear.
     */
    private void resumeDelete(){
        cancelled = false;
        if(deleteTask.isCompleted()){
            if(deleteTask.isValid()){
                onDeleteFileDone(currentIndex);
            }else {
                onDeleteFailed(currentIndex);
            }
        }
    }

    public void deleteFile(final int index) {
        if(cancelled){
            return;
        }
        if (index >= files.size()) {
            progressDialog.dismiss();
            context.showToast(context.getString(R.string.midr_v1_delete_success));
        } else {
            currentIndex = index;
            // A new request is created for each file and kept in deleteTask, so the cancel dialog
            // and resumeDelete can query it. A reply of true counts as done; false and errors both
            // count as a failure.
            deleteTask = new DeleteRequest(context, new Callback<Boolean>() {
                @Override
                public void onSuccess(Boolean data) {
                    if(data){
                        onDeleteFileDone(index);
                    }else {
                        onDeleteFailed(index);
                    }
                }

                @Override
                public void onError(int code, String msg) {
                    onDeleteFailed(index);
                }
            });
            deleteTask.startFor(getCurrentName());
        }
    }

    private void onDeleteFileDone(int index){
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        Intent intent = new Intent("action.delete.devcie.file");
        intent.putExtra("name", getCurrentName());
        // The deleted name is broadcast even when a cancel is pending, because the file is already
        // gone from the device.
        localBroadcastManager.sendBroadcastSync(intent);
        if(cancelled) {
            if(dialog == null || !dialog.isShowing()){
                progressDialog.cancel();
            }
            return;
        }
        // The count of handled files as a percentage. For example, index 1 of 4 files gives 2 *
        // 100 / 4 = 50.
        int progress = (index + 1) * 100 / files.size();
        progressDialog.setProgressInfo(getProgressText(), progress);
        deleteFile(index + 1);
    }

    private void onDeleteFailed(final int index){
        if(cancelled) {
            if(dialog == null || !dialog.isShowing()){
                progressDialog.cancel();
            }
            return;
        }
        dialog = new MessageDialog(context);
        String filename = getCurrentName().substring(getCurrentName().lastIndexOf(File.separator) + 1);
        String message = filename + context.getString(R.string.midr_v1_delete_fail);
        dialog.setMessage(message);
        // For the last file, the left button ends the batch. Otherwise "jump" moves the bar to
        // count this file as handled and deletes the next one. Retry repeats the same index.
        if (index + 1 >= files.size()) {
            dialog.setLeftButton(context.getString(R.string.cancel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    progressDialog.dismiss();
                }
            });
        } else {
            dialog.setLeftButton(context.getString(R.string.midr_v1_jump), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int progress = (index + 1) * 100 / files.size();
                    progressDialog.setProgressInfo(getProgressText(), progress);
                    deleteFile(index + 1);
                }
            });
        }
        dialog.setRightButton(context.getString(R.string.midr_v1_retry), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteFile(index);
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                progressDialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Closes both dialogs and cancels the current download URL, which requires a non-empty list to
     * build. It then reports not busy. A delete request that is already running is not stopped
     * here.
     */
    public void release() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        if (files.size() > 0) {
            downloader.cancel(getDownloadUrl());
        }
        listener.onBusyChanged(false);
    }

    public String getProgressText() {
        // 1-based position over the total. currentIndex 0 with 3 files gives "(1/3)".
        return "(" + (currentIndex + 1) + "/" + files.size() + ")";
    }

    public String getDownloadUrl(){
        return "http://" + ApiUrls.getHost(context) + getCurrentName();
    }

    public String getCurrentName(){
        // Requires currentIndex to be a valid index into files.
        return files.get(currentIndex).mName;
    }
}
