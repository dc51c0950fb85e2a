/*
 * Runs HTTP requests for callers that reach this class through AndroidGo functors.
 * igoCreateRequest opens a URLConnection and stores it as a QUEUED Request under a new id, and
 * igoAddHeader sets request properties on that connection. The first igoAddContentPiece hands a
 * HttpRequestRunnable to a two-thread pool. The worker connects, streams any body from the request
 * buffer, copies the response into the response buffer, and pushes each status change back through
 * the other.http_status_callback call. The getters read headers, status code and body by id once
 * the status allows it, and igoKillRequest or close() drops requests.
 */
package com.cyvotor.igo.javaclient.utils;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.androidgo.OutArgs;
import com.cyvotor.igo.javaclient.functors.IFunctorCollection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AntHttpUtility implements IFunctorCollection
{
    private static final String logname = "AntHttpUtility";

    /**
     * The numbers from getValue are what status callbacks carry and what igoGetRequestStatus
     * returns, so callers compare against them. A request moves upward from QUEUED to
     * RESPONSE_READY or jumps to ERROR, and UNKNOWN_REQUEST is returned only for ids not in the
     * map.
     */
    enum RequestStatus
    {
        QUEUED(1), WAITING_FOR_CONNECTION(2), CONNECTED(3), RECEIVING_RESPONSE(4), RESPONSE_READY(5), ERROR(6),
        UNKNOWN_REQUEST(7);

        private int value;

        RequestStatus(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }

    /**
     * Holds one request per id. The object is also the lock that functor calls and the worker's
     * status changes take, so a status check and the buffer access that follows it see one
     * consistent state. igoKillRequest nulls the connection, buffers and runnable, so callers must
     * find a request in the map before touching it.
     */
    private class Request
    {
        public int mId;
        /**
         * Volatile so that a read sees the latest status written by either the worker or a functor
         * call.
         */
        public volatile RequestStatus mStatus;
        public URLConnection mConnection;
        public CircularByteBuffer mRequestData;
        public CircularByteBuffer mResponseData;
        public HttpRequestRunnable mRunnable;

        public Request(int id, URLConnection connection, RequestStatus status)
        {
            mId = id;
            mStatus = status;
            mConnection = connection;
            mRunnable = null;
            mRequestData = new CircularByteBuffer(CircularByteBuffer.INFINITE_SIZE);
            mResponseData = new CircularByteBuffer(CircularByteBuffer.INFINITE_SIZE);
        }

        /**
         * Stores the status and reports the id and numeric value through
         * other.http_status_callback. The callback runs on the worker thread while it holds this
         * request's lock, so functor calls on the same request wait until it returns.
         */
        public synchronized void setStatus(RequestStatus status)
        {
            mStatus = status;
            Application.D4(logname, "Setting status to " + mStatus.getValue() + " for request " + mId);
            AndroidGo.getInstance().callIgo("other.http_status_callback", null, mId, mStatus.getValue());
        }
    }

    /**
     * Runs on a pool thread in this order: connect, write the body, report CONNECTED, open the
     * response stream, report RECEIVING_RESPONSE, copy the body, report RESPONSE_READY. Failures
     * report ERROR. When terminate() has been called, each check returns silently and reports no
     * further status. The connection and buffers are kept here, as a kill clears the request's.
     */
    private final class HttpRequestRunnable implements Runnable
    {
        private final Request mRequest;
        private final URLConnection mConnection;
        private final CircularByteBuffer mRequestData;
        private final CircularByteBuffer mResponseData;
        private volatile boolean mTerminate;

        public HttpRequestRunnable(Request request)
        {
            mRequest = request;
            mConnection = request.mConnection;
            mRequestData = request.mRequestData;
            mResponseData = request.mResponseData;
            mTerminate = false;
        }

        private void reportError()
        {
            mRequest.setStatus(RequestStatus.ERROR);
        }

        @Override
        public void run()
        {
            Application.D4(logname, "Start HTTP [" + mRequest.mId + "]");

            try
            {
            	Application.D4(logname, "connect start");
                mConnection.connect();
                Application.D4(logname, "connect ok");
            }
            catch (Exception e)
            {
                Application.D2(logname, "connect suxx [" + mRequest.mId + "]: tryconnect: " + e.getMessage());
                reportError();
                return;
            }

            // A kill during connect() only sets the flag. This check stops the worker before it
            // writes any body or reports CONNECTED.
            if (mTerminate)
            {
                return;
            }

            // If GO requested an output for this socket, copy output of
            // mRequest.RequestData to mRequest.mConnection.getOutputStream()
            if (mConnection.getDoOutput())
            {
                // Barf if this somehow fails as we can't reach the
                // outputstream of our connection object
                OutputStream os = null;
                try
                {
                	Application.D4(logname, "getting os start");
                    os = mConnection.getOutputStream();
                    Application.D4(logname, "getting os end");
                }
                catch (Exception e)
                {
                    Application.D2(logname, "getting suxx [" + mRequest.mId + "]: getos: " + e.getMessage());
                    reportError();
                    return;
                }

                // For a POST, this loop ends only when the final content piece or a kill closes
                // mRequestData. Until then the read waits for more data and keeps one of the two
                // pool threads busy.
                while (true)
                {
                    byte[] buffer = new byte[4096];
                    try
                    {
                        int result = mRequestData.getInputStream().read(buffer);
                        if (mTerminate)
                        {
                            return;
                        }
                        if (result == -1)
                        {
                            break;
                        }
                        Application.D4(logname, "writing POST message. " + result + " bytes added.");
                        os.write(buffer, 0, result);
                        if (mTerminate)
                        {
                            return;
                        }
                    }
                    catch (IOException e)
                    {
                        Application.D2(logname, "writing POST message. ERROR" + e.getMessage());
                        reportError();
                        return;
                    }
                }
            }
            // Reported only after the whole body has been written. For a POST this comes after the
            // final content piece; for a request without output it comes straight after connect.
            mRequest.setStatus(RequestStatus.CONNECTED);

            InputStream is = null;
            try
            {
                /*
                 * If the HTTP response code is >= 400, there probably:
                 * - was an error or
                 * - getInputStream returns an empty stream.
                 * To prevent us from excepting a bogus value at some later time we try to extract an error response via errorStream instead
                 * of throwing the exception returned by getInputStream.
                 */
            	Application.D4(logname, "Getting input stream start");
                if (mConnection instanceof HttpURLConnection)
                {
                	
                    HttpURLConnection httpConnection = (HttpURLConnection) mConnection;
                    // getResponseCode blocks until the response status line is known. For example,
                    // a 404 takes the error stream and a 200 the normal input stream.
                    if (httpConnection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST)
                    {
                        is = httpConnection.getErrorStream();
                        if (is == null) // the error came without a body
                        {
                            is = new ByteArrayInputStream(new byte[0]);
                        }
                    }
                    else
                    {
                        is = httpConnection.getInputStream();
                    }
                }
                else
                {
                    // Reached for connections such as a file: URL, where no response code exists
                    // and the plain input stream is used.
                    Application.D3(logname, "Not a HttpURLConnection (then what?), unknown response code");
                    is = mConnection.getInputStream();
                }
                Application.D4(logname, "Getting input stream ok");
            }
            catch (Exception e)
            {
                Application.D2(logname, "Getting input stream suxx: " + e.getMessage());
                reportError();
                return;
            }

            if (mTerminate)
            {
                return;
            }

            // Transfer response data to our buffer
            mRequest.setStatus(RequestStatus.RECEIVING_RESPONSE);
            // Copies the body in 4096-byte reads until read returns -1. A read error reports ERROR
            // and leaves the response buffer open, so getters that need RESPONSE_READY never hand
            // out a partial body.
            while (true)
            {
                byte[] buffer = new byte[4096];
                try
                {
                    int count = is.read(buffer);
                    if (mTerminate)
                    {
                        return;
                    }
                    if (count != -1)
                    {
                        Application.D4(logname, "Got response bytes: " + count);
                        mResponseData.getOutputStream().write(buffer, 0, count);
                        // Each chunk sends one more RECEIVING_RESPONSE callback. A 10000-byte body
                        // needs at least three reads, so at least three such callbacks follow the
                        // first one.
                        mRequest.setStatus(RequestStatus.RECEIVING_RESPONSE);
                    }
                    else
                    {
                        break;
                    }
                }
                catch (IOException e)
                {
                    reportError();
                    return;
                }
            }
            try
            {
                // The write side is closed before RESPONSE_READY is set, so by the time callers
                // may read the reply, every byte of the body is already in the buffer.
                mResponseData.getOutputStream().close();
            }
            catch (IOException e)
            {
                Application.D2(logname, "Cannot close output stream :o");
            }
            Application.D4(logname, "Result stream closed " + mRequest.mId);
            // Prevent racing here...
            synchronized (mRequest)
            {
                // Holding the request lock across the status change and closing the input keeps
                // functor calls, which take the same lock, from acting on RESPONSE_READY while
                // this block still runs.
                mRequest.setStatus(RequestStatus.RESPONSE_READY);
                try
                {
                	Application.D4(logname, "Closing input");
                    is.close();
                    Application.D4(logname, "Closing input done");
                }
                catch (IOException e)
                {
                    Application.D2(logname, "Cannot close http connection :o");
                }
            }
        }

        public void terminate()
        {
            mTerminate = true;
        }
    }

    /**
     * Live requests by id. Access is guarded by synchronizing on the map itself, and entries leave
     * only through igoKillRequest.
     */
    public Map<Integer, Request> mRequestMap;

    /**
     * The next id to hand out. Ids start at 1, so a 0 from igoCreateRequest always means failure.
     */
    public int mRequestCounter;

    public ThreadPoolExecutor mRequestPool;

    public AntHttpUtility()
    {
        mRequestCounter = 1;
        mRequestMap = new HashMap<Integer, Request>();
        // Two worker threads with a bounded queue of 100 runnables. A POST waiting for its
        // remaining pieces holds a thread, so two such requests leave later ones queued. When both
        // threads are busy and 100 runnables wait, execute throws RejectedExecutionException under
        // the default policy.
        mRequestPool = new ThreadPoolExecutor(2, 2, 10, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(100));
    }

    /**
     * Kills every live request by id; the pool itself keeps running.
     */
    public void close()
    {
        // Iterate over a copy, as killing a request removes it from the map
        Set<Integer> keys;
        synchronized (mRequestMap)
        {
            keys = new HashSet<Integer>(mRequestMap.keySet());
        }
        for (Integer key : keys)
        {
            igoKillRequest(key);
        }
    }
    
    /**
     * Looks the id up under the map lock. igoKillRequest calls this while already holding that
     * lock, which works because Java monitors are reentrant.
     */
    Request getRequest(int id)
    {
        synchronized (mRequestMap)
        {
            return mRequestMap.get(id);
        }
    }

    /**
     * Appends a piece of the request body and starts the request on its first call. For a POST
     * sent in two pieces, (a, false) writes a and queues the worker, which sends a and waits; (b,
     * true) then writes b and closes the body, so the worker can finish. A GET must still be
     * started with null or empty data. Non-empty data for a GET returns before anything starts.
     */
    public void igoAddContentPiece(int id, byte[] data, boolean isFinal)
    {
        Application.D4(logname, "AddContentPiece, id=" + id + ",len(Data)=" + (data == null ? 0 : data.length) + ",IsFinal=" + isFinal);
        Request request = getRequest(id);
        if (request == null)
        {
            Application.D2(logname, "Cannot find request " + id);
        }
        else
        {
            synchronized (request)
            {
                // Prevent racing here...
                // Write request data (if necessary)
                if (data != null && data.length > 0)
                {
                    if (request.mConnection.getDoOutput() == true)
                    {
                        // Once a final piece has closed the body, later pieces are refused.
                        if (request.mRequestData.isOutputClosed())
                        {
                            Application.D2(logname, "Cannot add content to this request anymore: " + id);
                            return;
                        }
                        // A request that has already finished or failed takes no more body data.
                        if (request.mStatus == RequestStatus.RESPONSE_READY || request.mStatus == RequestStatus.ERROR)
                        {
                            Application.D2(logname, "Cannot add content to this request anymore: " + id);
                            return;
                        }
                        try
                        {
                            request.mRequestData.getOutputStream().write(data);
                            request.mRequestData.getOutputStream().flush();
                        }
                        catch (IOException e)
                        {
                            // A failed write is only logged, and the call still goes on to handle
                            // isFinal and to start the request.
                            Application.D2(logname, "Error during writing of request data " + id);
                        }
                    }
                    else
                    {
                        Application.D2(logname, "Cannot add content to a GET request: " + id);
                        return;
                    }
                }
                // Notify the thread writing the data
                if (isFinal)
                {
                    try
                    {
                        // Closing lets the worker's read return -1 after the buffered bytes, which
                        // ends its body loop. For a GET the buffer is closed but never read.
                        request.mRequestData.getOutputStream().close();
                    }
                    catch (IOException e)
                    {
                        Application.D2(logname, "Error closing request data " + id);
                    }
                }

                // The first content piece starts the request
                if (request.mStatus == RequestStatus.QUEUED)
                {
                    // This is set directly rather than through setStatus, so no callback is sent
                    // for this step. It also makes every later piece skip this block, so only one
                    // worker is started per request, and it does so under the request lock.
                    request.mStatus = RequestStatus.WAITING_FOR_CONNECTION;
                    request.mRunnable = new HttpRequestRunnable(request);
                    Application.D4(logname, "Executing request: " + id);
                    this.mRequestPool.execute(request.mRunnable);
                }
            }
        }
    }

    /**
     * Sets a request property on the connection. If the request has already left QUEUED, a warning
     * is logged and the property is still set.
     */
    public void igoAddHeader(int id, String name, String value)
    {
        Application.D4(logname, "AddHeader, id=" + id + ",Name=" + name + ",Value=" + value);
        Request request = getRequest(id);
        if (request == null)
        {
            Application.D2(logname, "Cannot find request " + id);
        }
        else
        {
            synchronized (request)
            {
                // Prevent racing here...
                if (request.mStatus != RequestStatus.QUEUED)
                {
                    Application.D2(logname, "Too late to add header for request");
                }
                request.mConnection.setRequestProperty(name, value);
            }
        }
    }

    /**
     * Opens the connection without connecting and registers it as QUEUED. A malformed URL or a
     * failed openConnection returns 0. Only the exact string "POST" turns on output, so "post"
     * creates a request that refuses body data.
     */
    public int igoCreateRequest(String inURL, String requestMethod)
    {
        Application.D4(logname, "CreateRequest, inURL=" + inURL + ",RequestMethod=" + requestMethod + ".");
        URL url = null;
        URLConnection connection = null;
        try
        {
            url = new URL(inURL);
            connection = url.openConnection();
        }
        catch (IOException e)
        {
            Application.D2(logname, "Error during creating connection");
            // App should check for zeroes as Invalid RequestId's... I guess its
            // not a bad idea
            return 0;
        }
        connection.setRequestProperty("METHOD", requestMethod);
        if ("POST".equals(requestMethod))
        {
            connection.setDoOutput(true);
        }
        synchronized (mRequestMap)
        {
            // The counter is read and advanced under the map lock, so two concurrent calls never
            // get the same id.
            int requestNumber = mRequestCounter;
            mRequestCounter += 1;
            mRequestMap.put(requestNumber, new Request(requestNumber, connection, RequestStatus.QUEUED));
            return requestNumber;
        }
    }

    /**
     * Read header from a response
     * 
     * @param id
     *            Request id
     * @param name
     *            Name of header (possibly not yet sent)
     * @param index
     *            Index of the header (when there are multiple headers with the same name)
     * @return pair of header value and next index
     *         (empty value and negative index) when request has not been completed yet
     */
    public OutArgs igoGetHeader(int id, String name, int index)
    {
        Application.D4(logname, "GetHeader, id=" + id + ",Name=" + name);
        Request request = getRequest(id);
        if (request == null)
        {
            Application.D2(logname, "Cannot find request " + id);
            return new OutArgs("", -1);
        }
        else
        {
            synchronized (request)
            {
                // Prevent racing here...
                if (request.mStatus != RequestStatus.RECEIVING_RESPONSE && request.mStatus != RequestStatus.RESPONSE_READY)
                {
                    Application.D2(logname, "Not recieved response yet " + id);
                    return new OutArgs("", -1);
                }
                Map<String, List<String>> headerFields = request.mConnection.getHeaderFields();

                // With two Set-Cookie values, index 0 returns (first, 1), index 1 returns (second,
                // 2) and index 2 returns ("", -1), so callers loop until the index turns negative.
                // A name missing from the map also returns ("", -1).
                if (headerFields.containsKey(name))
                {
                    List<String> values = headerFields.get(name);
                    if (index < values.size())
                    {
                        return new OutArgs(values.get(index), index + 1);
                    }
                }
                return new OutArgs("", -1);
            }
        }
    }

    /**
     * Returns the body only after RESPONSE_READY. An earlier status, an unknown id or a read error
     * gives an empty array, which looks the same as a response with no body.
     */
    public byte[] igoGetReply(int id)
    {
        Application.D4(logname, "GetReply, id=" + id);
        Request request = getRequest(id);
        if (request == null)
        {
            Application.D2(logname, "Cannot find request " + id);
            return new byte[0];
        }
        else
        {
            synchronized (request)
            {
                // Prevent racing here...
                if (request.mStatus != RequestStatus.RESPONSE_READY)
                {
                    Application.D2(logname, "Not recieved response yet " + id);
                    return new byte[0];
                }
                // Try to fill this buffer
                try
                {
                    // Sizes the array from the bytes the response buffer reports as available,
                    // then fills it with one read.
                    byte[] buffer = new byte[request.mResponseData.getInputStream().available()];
                    request.mResponseData.getInputStream().read(buffer);
                    return buffer;
                }
                catch (IOException e)
                {
                    Application.D2(logname, "IOException during reading from http request " + id);
                }
                return new byte[0];
            }
        }
    }

    public int igoGetReplyLength(int id)
    {
        Application.D4(logname, "GetReplyLength, id=" + id);
        Request request = getRequest(id);
        if (request == null)
        {
            Application.D2(logname, "Cannot find request " + id);
            return -1;
        }
        else
        {
            synchronized (request)
            {
                // Prevent racing here...
                if (request.mStatus != RequestStatus.RESPONSE_READY)
                {
                    Application.D2(logname, "Not recieved response yet " + id);
                    return -1;
                }
                // getContentLength reports the Content-Length header, or -1 when it is absent; it
                // is not the number of bytes buffered. -1 also comes back for unknown ids and
                // unfinished responses, so these cases look alike.
                return request.mConnection.getContentLength();
            }
        }
    }

    /**
     * Takes the request lock, so the value is never read in the middle of another locked step. A
     * killed id returns UNKNOWN_REQUEST, 7.
     */
    public int igoGetRequestStatus(int id)
    {
        Application.D4(logname, "GetRequestStatus, id=" + id);
        Request request = getRequest(id);
        if (request == null)
        {
            Application.D2(logname, "Cannot find request " + id);
            return RequestStatus.UNKNOWN_REQUEST.getValue();
        }
        else
        {
            synchronized (request)
            {
                return request.mStatus.getValue();
            }
        }
    }

    public int igoGetStatusCode(int id)
    {
        Application.D4(logname, "GetStatusCode, id=" + id);
        Request request = getRequest(id);
        if (request == null)
        {
            Application.D2(logname, "Cannot find request " + id);
            return 0;
        }
        else
        {
            synchronized (request)
            {
                // Prevent racing here...
                if (request.mStatus != RequestStatus.RECEIVING_RESPONSE && request.mStatus != RequestStatus.RESPONSE_READY)
                {
                    Application.D2(logname, "Not recieved response yet " + id);
                    return 0;
                }

                try
                {
                    // Returns 0 for unknown ids, before headers arrive, for connections that are
                    // not HttpURLConnection, or when reading the code fails.
                    if (request.mConnection instanceof HttpURLConnection)
                    {
                        HttpURLConnection httpConnection = (HttpURLConnection) request.mConnection;
                        return httpConnection.getResponseCode();
                    }
                }
                catch (IOException e)
                {
                    Application.D2(logname, "Exception during reading of response code " + id);
                }
                return 0;
            }
        }
    }

    /**
     * Removing the id first makes every later call treat it as unknown. A runnable still queued is
     * removed from the pool. A running one is flagged to stop, and closing its request data and
     * disconnecting end its blocking reads and writes.
     */
    public void igoKillRequest(int id)
    {
        Application.D3(logname, "KillRequest, id=" + id);
        Request request;
        // Lookup and removal happen under one map lock, so no other call can fetch the request
        // between them.
        synchronized (mRequestMap)
        {
            request = getRequest(id);
            mRequestMap.remove(id);
        }

        if (request == null)
        {
            Application.D2(logname, "Cannot find request " + id);
        }
        else
        {
            synchronized (request)
            {
                // Prevent racing here...
                this.mRequestPool.remove(request.mRunnable);
                // mRunnable is null while no content piece has arrived yet. In that case nothing
                // was queued, and only the buffers and connection need closing.
                if (request.mRunnable != null)
                {
                    request.mRunnable.terminate();
                }
                try
                {
                    // Ends the worker's wait for request data that will never come.
                    request.mRequestData.getOutputStream().close();
                }
                catch (IOException e)
                {
                    Application.D2(logname, "Error closing request data " + id);
                }
                if (request.mConnection instanceof HttpURLConnection)
                {
                    ((HttpURLConnection) request.mConnection).disconnect();
                }
                // A running worker keeps its own references, taken in its constructor, so clearing
                // these does not hand it a null.
                request.mRequestData = null;
                request.mResponseData = null;
                request.mConnection = null;
                request.mRunnable = null;
            }
        }
    }

    /**
     * Binds each functor name, which is what callers use, to the igo method of the same purpose on
     * this instance. Each method name string must match a method declared above.
     */
    @Override
    public void registerFunctors()
    {
        AndroidGo instance = AndroidGo.getInstance();
        instance.registerFunctor("android.http.createRequest", this, "igoCreateRequest");
        instance.registerFunctor("android.http.addHeader", this, "igoAddHeader");
        instance.registerFunctor("android.http.addContentPiece", this, "igoAddContentPiece");
        instance.registerFunctor("android.http.killRequest", this, "igoKillRequest");
        instance.registerFunctor("android.http.getReplyLength", this, "igoGetReplyLength");
        instance.registerFunctor("android.http.getReply", this, "igoGetReply");
        instance.registerFunctor("android.http.getHeader", this, "igoGetHeader");
        instance.registerFunctor("android.http.getStatusCode", this, "igoGetStatusCode");
        instance.registerFunctor("android.http.getRequestStatus", this, "igoGetRequestStatus");

    }
}
