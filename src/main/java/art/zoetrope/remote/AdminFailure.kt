/*
 * An IOException that carries a status, an error code and optional field details.
 */
package art.zoetrope.remote

import java.io.IOException
import org.json.JSONObject

class AdminFailure(val status: Int, val code: String, message: String, val fields: JSONObject? = null) : IOException(message)
