/*
 * Process-wide wrapper that forwards event and transaction calls to the Mint SDK, running each
 * call in its own AsyncTask so the calling thread does not make the SDK call itself. The single
 * instance is created lazily with double-checked locking. Only the context passed to the first
 * getInstance call is kept; later contexts are ignored. Exceptions thrown inside the SDK calls are
 * printed and dropped.
 */
package com.teltavel.redmine.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.splunk.mint.Mint;

public class SplunkMintManager {
	private Context context;
	/**
	 * volatile so the double-checked locking in getInstance publishes a fully constructed instance
	 * to other threads.
	 */
	private static volatile SplunkMintManager instance = null;
	
	public static SplunkMintManager getInstance(Context context){
		if(instance == null){
			synchronized (SplunkMintManager.class) {
				if(instance == null){
					instance = new SplunkMintManager(context);
				}
			}
		}
		
		return instance;
	}
	
	private SplunkMintManager(Context context){
		this.context = context;
	}
	
	public void sendEvent(String action){
		// A new task is created for each call, since an AsyncTask can be executed only once.
		new SendEventAsyncTask().execute(action);
	}
	
	public void startTransaction(String action){
		new StartTransactionAsyncTask().execute(action);
	}
	
	public void stopTransaction(String action){
		new StopTransactionAsyncTask().execute(action);
	}
	
	private class SendEventAsyncTask extends AsyncTask<String, Integer, String>{

		@Override
		protected String doInBackground(String... params) {
			try{
				Mint.logEvent(params[0]);
			}catch(Exception e){
				e.printStackTrace();
			}
			return null;
		}
		
	}
	
	private class StartTransactionAsyncTask extends AsyncTask<String, Integer, String>{

		@Override
		protected String doInBackground(String... params) {
			try{
				Mint.transactionStart(params[0]);
			}catch(Exception e){
				e.printStackTrace();
			}
			return null;
		}
		
	}
	
	private class StopTransactionAsyncTask extends AsyncTask<String, Integer, String>{

		@Override
		protected String doInBackground(String... params) {
			try{
				Mint.transactionStop(params[0]);
			}catch(Exception e){
				e.printStackTrace();
			}
			return null;
		}
		
	}

}
