/*
 * Builds and runs blocking HTTP requests against the service base URL and turns each response body
 * into a typed result. Static factories fix the relative path, the verb and a processResponse
 * converter. Callers may then add parameters and headers, call execute, and read getEntity,
 * getResponseCode, getResponse and getErrorMessage from the same instance. execute sends the
 * request through Execute and executeRequest, which store the body, code and message in fields,
 * then hands the stored body to the converter. getBitmapImage and getJSONArray are standalone
 * helpers for image download and lenient JSON array reading.
 */
package projekte.hellwachmedien.de.hellwachappwrapper.webservice;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import projekte.hellwachmedien.de.hellwachappwrapper.ConfigurationDto;
import projekte.hellwachmedien.de.hellwachappwrapper.OfflineDokument;
import projekte.hellwachmedien.de.hellwachappwrapper.constants.Constants;

public class RestClient<T>
	{
		/**
		 * Prefix shared by all requests; each factory's relative path is appended to it directly.
		 */
		private static final String baseURL = Constants.WEBSERVICE_URL + "services/";

		/**
		 * Raw body of the last successful read, with a newline after each line; null until a body
		 * has been read.
		 */
		public String getResponse()
			{
				return response;
			}

		public String getErrorMessage()
			{
				return message;
			}

		/**
		 * Status from the server, 666 when reading failed, or 0 before any request has run.
		 */
		public int getResponseCode()
			{
				return responseCode;
			}

		private String url;

		private int responseCode;
		private String message;
		/**
		 * Filled by AddParam, where a repeated key replaces the earlier value; encoded into the
		 * query string for GET or into the body for POST.
		 */
		private Map<String, String> params;
		private Map<String, String> headers;

		private String response;
		private RequestMethod method;
		private T obj;
		public T getEntity()
			{
				return obj;
			}

		/**
		 * Converter that execute applies to the stored body to produce obj.
		 */
		processResponse<T> process;

		private RestClient(final String urlParam, processResponse<T> pr)
			{
				this.url = urlParam;
				this.params = new HashMap<String, String>();
				this.headers = new HashMap<String, String>();
				this.process = pr;
			}

		public static RestClient<String> getRegistered(String regid, Integer user)
			{
				// The current time in milliseconds is appended as v so that repeated checks use
				// distinct URLs; the body is returned unchanged as the entity.
				RestClient<String> web = new RestClient<String>("android/isregistered/" + regid + "/" + user + "/?v=" + new Date().getTime(), new processResponse<String>()
					{
						@Override
						public String getResponse(String body)
							{
								return body;
							}
					});
				web.method = RequestMethod.GET;
				return web;
			}

		public static RestClient<ConfigurationDto> getConfiguration(Integer user)
			{
				RestClient<ConfigurationDto> web = new RestClient<ConfigurationDto>("service/config/?user=" + user + "&v=" + new Date().getTime(), new processResponse<ConfigurationDto>()
					{
						@Override
						public ConfigurationDto getResponse(String body)
							{
								ConfigurationDto dto = new ConfigurationDto();
								try
									{
										// A missing required key or a wrong type throws into the
										// catch below, which still returns the dto with whatever
										// fields were set before the failure.
										JSONObject j = new JSONObject(body);
										dto.setAppName(j.getString("appName"));
										dto.setAppLayout("0");
										dto.setAppLayout(j.getString("appLayout"));
										dto.setStartUrl(j.getString("appStartseite"));
										int red = j.getInt("backgroundLoadingColorRed");
										int green = j.getInt("backgroundLoadingColorGreen");
										int blue = j.getInt("backgroundLoadingColorBlue");
										// Each channel is expected in 0..255, and single-digit hex
										// values get a leading zero, so red 5, green 255 and blue
										// 0 give #05ff00.
										String redstring = Integer.toHexString(red);
										if(redstring.length() == 1){
											redstring = "0"+redstring;
										}

										String greenstring = Integer.toHexString(green);
										if(greenstring.length() == 1){
											greenstring = "0"+greenstring;
										}

										String bluestring = Integer.toHexString(blue);
										if(bluestring.length() == 1){
											bluestring = "0"+bluestring;
										}

										String colorHex = "#"+redstring+greenstring+bluestring;

										Log.d("MYCOLOR","ORG:"+red+green+blue+" COLOR: "+colorHex);
										dto.setBackgroundColor(Color.parseColor("#333333"));
										dto.setProgressColor(Color.parseColor(colorHex));
										if(j.has("imageUrl"))
										{
											dto.setImageUrl(j.getString("imageUrl"));
										}

										if(j.has("imageTimestamp"))
										{
											dto.setImageTimestamp(j.getLong("imageTimestamp"));
										}

										// Without an offlineModus key the mode stays 0.
										dto.setOfflineModus(0);

										if(j.has("offlineModus"))
										{
											dto.setOfflineModus(j.getInt("offlineModus"));
										}else
										{
											dto.setOfflineModus(0);
										}
									}
								catch (Exception e)
									{
										e.printStackTrace();
									}
								return dto;
							}
					});
				web.method = RequestMethod.GET;
				return web;
			}


		/**
		 * Downloads and decodes an image on the calling thread; returns null for a null URL, on
		 * network errors, or when the stream cannot be decoded.
		 */
		public static Bitmap getBitmapImage(String url)
			{
				Bitmap bitmap = null;
				HttpURLConnection connection = null;
				try
					{
						if(url != null)
						{
							if(url.startsWith("//"))
							{
								url = "https:"+url;
							}
							URL imageUrl = new URL(url);
							connection = (HttpURLConnection) imageUrl.openConnection();
							connection.setDoInput(true);
							connection.connect();
							InputStream input = connection.getInputStream();
							bitmap = BitmapFactory.decodeStream(input);
							input.close();
						}
					}
				catch (MalformedURLException e)
					{
						e.printStackTrace();
					}
				catch (IOException e)
					{
						e.printStackTrace();
					}
				finally
					{
						if(connection != null)
							{
								connection.disconnect();
							}
					}
				return bitmap;
			}

		/**
		 * The POST body is empty unless the caller adds parameters with AddParam before execute;
		 * the body is returned unchanged.
		 */
		public static RestClient<String> sendRegistrationIdToServer()
			{
				RestClient<String> web = new RestClient<String>("android/registerandroid/", new processResponse<String>()
					{
						@Override
						public String getResponse(String body)
							{
								return body;
							}
					});
				web.method = RequestMethod.POST;
				return web;
			}

		public static RestClient<String> sendUnRegistrationIdToServer()
			{
				RestClient<String> web = new RestClient<String>("android/unregisterandroid/", new processResponse<String>()
					{
						@Override
						public String getResponse(String body)
							{
								return body;
							}
					});
				web.method = RequestMethod.POST;
				return web;
			}

		// A single object under the key is wrapped into a one-element array
		public static JSONArray getJSONArray( JSONObject json, String name ) throws JSONException
			{
				JSONArray array;
				Object obj = json.opt( name );
				// A missing key gives null from opt and yields an empty array, as does a string or
				// number value in the last branch.
				if ( obj == null )
					{
						array = new JSONArray();
					}
				else if ( obj instanceof JSONObject )
					{
						// getString renders the object back as JSON text, which is re-parsed
						// inside brackets; for example {"name":"a"} becomes a one-element array.
						array = new JSONArray(( "["+json.getString(name)+"]" ));
					}
				else if ( obj instanceof JSONArray )
					{
						array = (JSONArray)obj;
					}
				else
					{
						array = new JSONArray();
					}
				return array;
			}

		public static RestClient<List<OfflineDokument>> getSyncData(Integer user)
		{
			// Unlike the other GET factories, no timestamp is appended to this URL.
			RestClient<List<OfflineDokument>> web = new RestClient<List<OfflineDokument>>("service/synchronize/?user="+user, new processResponse<List<OfflineDokument>>()
			{
				@Override
				public List<OfflineDokument> getResponse(String body)
				{
					List<OfflineDokument> resultList = new ArrayList<OfflineDokument>();
					try
					{
						// A body that is not a JSON object ends parsing here, and an empty list is
						// returned.
						final JSONObject jo = new JSONObject(body);

						JSONArray ja = getJSONArray(jo,"dokumente");
						for(int x = 0; x < ja.length(); x++)
						{

							try{
								OfflineDokument dokument = new OfflineDokument();
								final JSONObject o = ja.getJSONObject(x);
								dokument.setName(o.getString("name"));
								dokument.setLastModified(o.getDouble("lastModified"));
								dokument.setTyp(o.getString("typ"));
								dokument.setUrl(o.getString("url"));
								// The document is added after parsing, so an entry with a missing
								// field is left out of the list.
								resultList.add(dokument);
							}catch(JSONException je)
							{
								je.printStackTrace();
							}
						}


					} catch (JSONException je) {
						je.printStackTrace();
					}
					return resultList;
				}
			});
			web.method = RequestMethod.GET;
			return web;
		}

		public void AddParam(String key, String value)
			{
				params.put(key, value);
			}

		public void AddHeader(String key, String value)
			{
				headers.put(key, value);
			}

		/**
		 * Runs the request synchronously, then converts whatever body is stored. A failed read
		 * leaves response as it was before, so the converter may receive null. Errors raised while
		 * setting up the connection propagate and skip the conversion.
		 */
		public void execute() throws Exception
			{
				Execute(method);
				obj = process.getResponse(getResponse());
			}

		private void Execute(RequestMethod method) throws Exception
			{
				HttpURLConnection urlConnection = null;
				try
					{
						String combinedParams = "";
						// GET parameters start with a question mark, while POST parameters form
						// the body without it. Only values are URL-encoded, in map order: a=1 and
						// b="x y" become ?a=1&b=x+y for GET or a=1&b=x+y for POST.
						if (!params.isEmpty())
							{
								combinedParams += method.equals(RequestMethod.GET) ? "?" : "";
								for (Map.Entry<String, String> entry : params.entrySet())
									{
										String paramString = entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), "UTF-8");
										// After a lone question mark or an empty string, the first
										// pair is appended without an ampersand; every later pair
										// gets one.
										if (combinedParams.length() > 1)
											{
												combinedParams += "&" + paramString;
											}
										else
											{
												combinedParams += paramString;
											}
									}
							}
						switch (method)
							{
								case GET:
									{
										// Parameters travel in the URL here, though the URL logged
										// in executeRequest omits them.
										String urlWithParams = baseURL + url + combinedParams;
										URL requestUrl = new URL(urlWithParams);
										urlConnection = (HttpURLConnection) requestUrl.openConnection();
										urlConnection.setRequestMethod("GET");
										for(Map.Entry<String, String> header : headers.entrySet())
											{
												urlConnection.setRequestProperty(header.getKey(),header.getValue());
											}
										urlConnection.setUseCaches(false);
										executeRequest(urlConnection, baseURL + url);
										break;
									}
								case POST:
									{
										URL requestUrl = new URL(baseURL + url);
										urlConnection = (HttpURLConnection) requestUrl.openConnection();
										urlConnection.setRequestMethod("POST");
										for(Map.Entry<String, String> header : headers.entrySet())
											{
												urlConnection.setRequestProperty(header.getKey(),header.getValue());
											}
										urlConnection.setUseCaches(false);
										urlConnection.setDoInput(true);
										urlConnection.setDoOutput(true);

										// The body must be written before executeRequest, which
										// reads the response.
										DataOutputStream postStream = new DataOutputStream(urlConnection.getOutputStream ());
										postStream.writeBytes(combinedParams);
										postStream.flush();
										postStream.close ();

										executeRequest(urlConnection, baseURL + url);
										break;
									}
							}
					}
				finally
					{
						if (urlConnection != null)
							{
								urlConnection.disconnect();
							}
					}
			}

		/**
		 * Reads the body, then the status code and message, into fields. Any IOException,
		 * including the one getInputStream raises for an error status, sets the code to 666 and
		 * leaves response and message as they were.
		 */
		private void executeRequest(HttpURLConnection urlConnection, String url)
			{
				try
					{
						Log.d("MYURL","URLTOSTART: "+url);
						InputStream in = urlConnection.getInputStream();
						response = convertStreamToString(in);
						in.close();
						responseCode = urlConnection.getResponseCode();
						message = urlConnection.getResponseMessage();

					}
				catch (IOException e)
					{
						// 666 marks a failed request
						responseCode = 666;
						e.printStackTrace();
					}
				finally
					{
						if (urlConnection != null)
							{
								urlConnection.disconnect();
							}
					}
			}

		/**
		 * Decodes with the platform default charset and appends a newline after every line, so a
		 * non-empty result always ends with one. On a read error the text read so far is returned.
		 * The stream is closed here.
		 */
		private static String convertStreamToString(InputStream is)
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				StringBuilder sb = new StringBuilder();
				String line;
				try
					{
						while ((line = reader.readLine()) != null)
							{
								sb.append(line + "\n");
							}
					}
				catch (IOException e)
					{
						e.printStackTrace();
					}
				finally
					{
						try
							{
								is.close();
							}
						catch (IOException e)
							{
								e.printStackTrace();
							}
					}

				return sb.toString();
			}

		/**
		 * Converts the raw response body into the client's result type; each factory supplies its
		 * own.
		 */
		public interface processResponse<T>
			{
				public T getResponse(String r);
			}
	}
