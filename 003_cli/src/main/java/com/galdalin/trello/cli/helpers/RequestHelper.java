package com.galdalin.trello.cli.helpers;

import com.galdalin.trello.cli.TrelloClient;

import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.helpers.DefaultRequestHelper;

/**
 * Trello request helper that masks tokens in logged text and retries requests that hit the rate
 * limit.
 */
public class RequestHelper extends DefaultRequestHelper {
  public RequestHelper(TrelloClient client) {
    super(client);
  }

  /**
   * Replace authentication token in URL so it will be obfuscated in log files.
   *
   * @param url Url containing token.
   * @return Obfuscated url
   */
  protected String hideAuthenticationInfoForUrl (String url) {
    // The first four hex characters of the token are kept and the remaining 20 or more are
    // replaced, so "token=" plus 4+32 hex digits becomes "token=" plus those 4 digits and "***".
    // Null gives an empty string.
    return (url == null) ? "" : url.replaceAll("(token=[a-f0-9]{4})[a-f0-9]{20,}", "$1***");
  }

   
  /**
   * Replace authentication token in requestData so it will be obfuscated in log files.
   *
   * @param requestData  Data to be posted, for replacement.
   * @return Obfuscated data
   */
  public String hideAuthenticationInfoForPostData (String requestData)
  {
    // The URL form runs first and turns null into an empty string, so hideToken never sees null
    // here.
    return hideToken(hideAuthenticationInfoForUrl(requestData));
  }

  /**
   * Replace authentication token in data string so it will be obfuscated in log files.
   *
   * @param data Data string containing token.
   * @return Obfuscated data
   */
  public String hideToken (String data) {
    // This is the JSON form of the token. The same rule applies: four characters are kept and the
    // rest masked.
    return data.replaceAll("(\"token\":\"[a-f0-9]{4})[a-f0-9]{20,}", "$1***");
  }

  
  /**
   * Make request on remote Trello system. Retries several times on rate limit error.
   *
   * @param urlPlus url to request
   * @throws CliClient.ClientException General processing exception.
   * @throws CliClient.RemoteRestException General communication exception with remote system.
   */
  @Override
  public void makeUrlRequest(String urlPlus) throws CliClient.ClientException, CliClient.RemoteRestException {

    // At most five attempts are made, with a 10-second wait after each rate-limit failure; the
    // fifth failure is thrown. Any other exception propagates on the first attempt.
    for (int ii = 0; ii < 5; ii++) {
      try {
        super.makeUrlRequest(urlPlus);
        break;
      } catch (CliClient.RemoteRateLimitException rre) {
        if (ii == 4) {
          throw rre;
        }
        // delay for 10 seconds for Trello
        CliUtils.sleep(10000L);
      }
    }
  }

}
