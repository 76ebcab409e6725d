/*
 * Runs forever as a background thread that posts the DataSaver's stored history to a web server.
 * Each round sleeps 4 s, clears the DataSaver's received flag and sleeps 1 s more; then, if
 * history is waiting and the flag is still clear, it posts the station id and the history while
 * holding the shared lock.
 */
package edu.umich.engin.rax.gstation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.locks.Lock;

class PeriodicUpload extends Thread 
{
	private Lock upload_lock;
	private String server_prefix;
	
	public PeriodicUpload(Lock string_lock,String in_server_prefix){
		upload_lock = string_lock;
		server_prefix = in_server_prefix;
	}
	public void run() { 
		while(true)
		{
			try {
				sleep(4000);
				DataSaver.getInstance().resetReceivedFlag();
				sleep(1000);
			} catch (InterruptedException e) {
			};
			
			if(DataSaver.getInstance().getHistoricString().length() > 0)
			{
				System.out.println("Posting data to servers");
				// Both the skip path and the post path release the lock before the next round
				// begins.
				upload_lock.lock();
				// If the flag has been set again in the second since the reset, this round is
				// skipped and the history is left for a later one.
				if(DataSaver.getInstance().getReceivedFlag())
				{
					upload_lock.unlock();
					continue;
				}
				HttpURLConnection conn = null;
				String address = server_prefix+"/partupload.php";
				try {
					
					URL url = new URL(address);
			
					conn = (HttpURLConnection) url.openConnection();
					ClientHttpRequest post_request = new ClientHttpRequest(conn);
					
					post_request.setParameter("username",DataSaver.getInstance().getStationId());
					post_request.setParameter("data" , DataSaver.getInstance().getHistoricString());
					
					InputStream response = post_request.post();
					System.out.println("The response is: ");
					// The server's reply is echoed to the console in chunks of at most 1000
					// characters until the stream ends.
					char response_buff[] = new char[1000];
					
					BufferedReader rbr = new BufferedReader(new InputStreamReader(response));
					int n;
					while((n=rbr.read(response_buff))!=-1)
						System.out.println(new String(response_buff, 0, n));
					rbr.close();
					
					// Only a post that went through clears the history; after a failure the next
					// round posts it again.
					DataSaver.getInstance().resetHistoricString() ;
				} catch (IOException e) {
					System.out.println("Trouble posting data to ops Servers...");
				}
				upload_lock.unlock();
			}
		}		
	}
}
