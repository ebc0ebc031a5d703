/*
 * Builds the list of users for the main screen's today view in the background. Friends of the
 * signed-in user fill the list up to a configured limit, and seed users fill the remaining slots.
 * The whole list is shuffled before onPostExecute hands it to the main activity and sets the title
 * bar to the username. onPreExecute clears the screen first, and an exception is returned rather
 * than thrown, then shown as a network or generic message.
 */
package com.galreza.brilliance.tasks;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.galreza.brilliance.MainActivity;
import com.galreza.brilliance.R;
import com.galreza.brilliance.net.Session;
import com.galreza.brilliance.px.FriendsResponse;
import com.galreza.brilliance.px.Service;
import com.galreza.brilliance.px.User;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.TypeFactory;

public class TodayTask extends AsyncTask<Void,Void,Exception> {
	protected MainActivity main;
	User user;
	private List<User> users;

	public TodayTask(MainActivity main) {
		this.main = main;
	}

	@Override
	protected Exception doInBackground(Void... params) {
		try {
			SharedPreferences prefs = Session.getSettings(main);
			// When unset, the defaults are 24 users in total with friends included.
			int maxUsers = prefs.getInt("today.maxusers", 24);
			boolean listFriends = prefs.getBoolean("today.listfriends", true);
			Resources res = main.getResources();

			int count = 0;
			user = Session.getUser(main);

			users = new ArrayList<User>();
			
			// Holds friend usernames; only the seedlist fallback uses it, to skip users already in
			// the list.
			HashSet<String> excludes = new HashSet<String>();

			if (listFriends && user != null) {
				FriendsResponse fr = Service.instance.getUserFriends(main, user.getId(), 0, maxUsers);
				for (User u: fr.getFriends()) {
					users.add(u);
					excludes.add(u.getUsername());
				}
				
				count = users.size();
			}
			
      // Seeds fill what the friends left: 24 allowed and 10 friends leave 14 seed slots.
      maxUsers -= count;
      
      if (maxUsers > 0) {
      	try {
      		File filesDir = main.getFilesDir();
      		File seedFile = new File(filesDir, "seeds.json");
      		ObjectMapper mapper = Session.getObjectMapper();
      		TypeFactory typeFactory = mapper.getTypeFactory();
      		List<User> seeds = mapper.readValue(seedFile, typeFactory.constructCollectionType(
              ArrayList.class, User.class));
          // Shuffling before taking the first maxUsers gives a different random selection on each
          // run.
          Collections.shuffle(seeds);
          if (seeds.size() > maxUsers) {
            users.addAll(seeds.subList(0, maxUsers));
          }
          else {
            users.addAll(seeds);
          }
      	}
      	catch (Exception er) {
      		// fall back to looking up the bundled seed usernames one by one
      		Log.e("migrate",er.getMessage());
					InputStream seedListIn = null;
				  List<String> usernames = new LinkedList<String>();
				  try {
			      seedListIn = res.openRawResource(R.raw.seedlist);
		  		  BufferedReader br = new BufferedReader(new InputStreamReader(seedListIn));
		  		  String line = "";
		  		  while ((line = br.readLine()) != null) {
		  		  	// Lines starting with # are skipped; every other line is one username.
		  		  	if (!line.startsWith("#")) {
		  		  		if (excludes.contains(line)) continue;
		  		  		usernames.add(line);
		  		  	}
		  		  }
				  }
				  finally {
				  	// This runs inside the catch block, so an IOException from close reaches the
				  	// outer catch and is returned as the task's error.
				  	if (seedListIn != null) seedListIn.close();
				  }
	      	Collections.shuffle(usernames);
	      	if (usernames.size() > maxUsers) {
	      		usernames = usernames.subList(0, maxUsers);
	      	}
	      	for (String username: usernames) {
	      		// Each failed lookup is logged and skipped, so one bad name does not drop the
	      		// rest.
	      		try {
	      			users.add(Service.instance.getUser(main,username));
	      		}
	      		catch (Exception ouch) {
	      			Log.e(getClass().getSimpleName(),"getuser", ouch);
	      		}
	      	}
      	}
      }
      
      // Mixes friends and seeds together, so friends are not always listed first.
      Collections.shuffle(users);
			
			return null;
		} catch (Exception er) {
			return er;
		}
	}

	@Override protected void onPreExecute() {
		main.setBackgroundActivity(true);
		main.clear();
	}

	@Override protected void onPostExecute(Exception result) {
		main.setBackgroundActivity(false);
		if (result == null) {
			main.addResults(this,users);
			try {
				if (user != null) {
					TextView appTitle = (TextView)main.findViewById(R.id.apptitle);
					// The title, its click handler and the icon tag change only when the shown
					// text differs from the username.
					if (!user.getUsername().equals(appTitle.getText())) {
						appTitle.setText(user.getUsername());
						appTitle.setOnClickListener(main);
						ImageView imageView = (ImageView)main.findViewById(R.id.mainicon);
						imageView.setTag(user.getUsername());
					}
				}
			}
			catch (Exception ick) {
				Log.e(getClass().getSimpleName(),"setuser", ick);
			}
		}
		else {
			Log.e(getClass().getSimpleName(),result.getMessage(),result);
			if (result instanceof IOException)
				main.showMessage(R.string.error_network);
			else
			   main.showMessage(R.string.error_unknown);
		}
	}

}
