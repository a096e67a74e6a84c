/*
 * Hosts the signed-in web service in a WebView and keeps up to three saved accounts in a bottom
 * sheet. onCreate checks the stored token, PIN hash and active user. If any is empty it clears the
 * session and opens IntroActivity. Without the pin extra it opens PinActivity. Otherwise it loads
 * the login URL with an X-AUTH-TOKEN header and wires the WebView client, download listener and
 * sheet listeners. Switching or adding accounts goes through AccessActivity, and onActivityResult
 * reloads the login page with the token then stored. onPause records a Unix time that onResume
 * compares to send the user back to the PIN screen.
 */
package solretec.ve.vepatria.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import solretec.ve.vepatria.R
import solretec.ve.vepatria.ui.access.AccessActivity
import solretec.ve.vepatria.ui.access.PinActivity
import app.util.AndroidJsInterface
import app.util.AppUtils
import databinding.DialogUserBinding
import databinding.MainBinding

/**
 * authHeaders, loginUrl, userSet and bottomSheet are only assigned in the pin branch of onCreate,
 * so every handler that dereferences them with !! relies on that branch having run first.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: MainBinding
    /**
     * Passed as the type to startAccessActivity; because it differs from accessRequestCode, the
     * intent carries only add_user, without change_user or u.
     */
    private val addMode = 1
    /**
     * Reset to false before any page load because onPageFinished reads it with !!; onReceivedError
     * sets it to true and onRefresh clears it again.
     */
    private var loadError :Boolean?= null

    /**
     * Serves both as the result code for AccessActivity and as the type flag that marks a user
     * switch in startAccessActivity.
     */
    private val accessRequestCode= 9889
    /**
     * Used when asking for storage permission; the download that triggered the request is not
     * queued, so it only runs on a later request once permission is granted.
     */
    private val storagePermissionRequestCode= 111
    /**
     * Shared with the WebViewClient: /login navigations are re-sent with these headers only while
     * the map is non-empty, and onActivityResult replaces its token in place.
     */
    private var authHeaders: MutableMap<String, String?>?= null
    private var loginUrl: String?= null
    /**
     * Mutable copy of the "users" preference with the empty entry removed; at most three entries
     * get a row, and onAddUserClick refuses to add a fourth.
     */
    private var userSet: MutableSet<String>?= null
    private var bottomSheet: BottomSheetBehavior<RelativeLayout>?= null
    /**
     * Holds the most recent remove-user dialog so finish, onPause, onDestroy, onActivityResult and
     * removeUser can dismiss it.
     */
    private var dialog: AlertDialog? = null

    /**
     * Attached to the sheet header so the header has a click listener that does nothing when
     * tapped.
     */
    private fun onNoopClick(view: View) {
        // Intentionally does nothing
    }

    /**
     * Applies the collapsed visibility at once; the sheet callback applies the same visibility
     * again when the state change is reported.
     */
    private fun onSheetCollapseClick(activity: MainActivity, view: View) {
        activity.bottomSheet!!.setState(BottomSheetBehavior.STATE_COLLAPSED)
        binding.sheet.addUserButton.visibility = View.GONE
        binding.sheetOverlay.visibility = View.GONE
        binding.sheet.sheetToggle.visibility = View.VISIBLE
    }

    /**
     * Requires updateUserLabels to have filled userSet. With zero to two saved users it opens
     * AccessActivity in add mode; with three it only shows a toast.
     */
    private fun onAddUserClick(activity: MainActivity, view: View) {
        //Add User
        if (activity.userSet!!.size < 3){
            startAccessActivity(addMode, "")
        }else{
            //Mensaje para indicar que tiene 3 cuentas asociadas
            Toast.makeText(activity, activity.getString(R.string.full_user), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Sets the new state and updates the views immediately rather than waiting for the state
     * callback, which repeats the same visibility change.
     */
    private fun onToggleSheetClick(activity: MainActivity, view: View) {
        //show Sheet
        if (activity.bottomSheet!!.state == BottomSheetBehavior.STATE_EXPANDED) {
            activity.bottomSheet!!.setState(BottomSheetBehavior.STATE_COLLAPSED)

            activity.showSheetCollapsed()
        } else {
            activity.bottomSheet!!.setState(BottomSheetBehavior.STATE_EXPANDED)

            activity.showSheetExpanded()
        }
    }

    private fun onLockClick(activity: MainActivity, view: View) {
        activity.startPinActivity()
    }

    /**
     * Passes the displayed, hyphenated name; startAccessActivity strips the hyphens, so "A-1234"
     * goes out as "A1234".
     */
    private fun onFirstUserClick(activity: MainActivity, view: View) {
        activity.startAccessActivity(accessRequestCode, activity.binding.sheet.userOneText.text.toString())
    }

    private fun onSecondUserClick(activity: MainActivity, view: View) {
        activity.startAccessActivity(accessRequestCode, activity.binding.sheet.userTwoText.text.toString())

    }

    private fun onThirdUserClick(activity: MainActivity, view: View) {
        activity.startAccessActivity(accessRequestCode, binding.sheet.userThreeText.text.toString())

    }

    /**
     * Formats ids as first character, hyphen, remainder, so "A1234" shows as "A-1234".
     * substring(0,1) needs a non-empty user_active, which onCreate checks before reaching here.
     */
    @SuppressLint("SetTextI18n")
    private fun updateUserLabels() {
        val userActive = AppUtils.getStringPref(this, "user_active")
        binding.sheet.activeUserText.text = userActive!!.substring(0,1) + "-" + userActive.substring(1)
        // Copies into a new HashSet so the remove calls below and in removeUser act on this copy;
        // the preference changes only through putStringSetPref.
        userSet = HashSet(AppUtils.getStringSetPref(this, "users"))
        // All rows are hidden first, so when the set shrinks (for example after removeUser) rows
        // of users no longer present disappear.
        binding.sheet.userOneRow.visibility = View.GONE
        binding.sheet.userTwoRow.visibility = View.GONE
        binding.sheet.userThreeRow.visibility = View.GONE
        // The empty entry is removed before counting so a blank name never takes a row.
        userSet!!.remove("")

        if (userSet!!.isNotEmpty()) {
            // The size picks how many rows are shown; row order follows the HashSet iteration
            // order, not the order users were added. A size above three matches else and leaves
            // every row hidden.
            when (userSet!!.size) {
                1 -> {
                    binding.sheet.userOneRow.visibility = View.VISIBLE
                    binding.sheet.userOneText.text = StringBuilder().append(userSet!!.toTypedArray()[0].substring(0, 1)).append("-").append(userSet!!.toTypedArray()[0].substring(1))
                }
                2 -> {
                    binding.sheet.userOneRow.visibility = View.VISIBLE
                    binding.sheet.userTwoRow.visibility = View.VISIBLE
                    binding.sheet.userOneText.text = StringBuilder().append(userSet!!.toTypedArray()[0].substring(0, 1)).append("-").append(userSet!!.toTypedArray()[0].substring(1))
                    binding.sheet.userTwoText.text = StringBuilder().append(userSet!!.toTypedArray()[1].substring(0, 1)).append("-").append(userSet!!.toTypedArray()[1].substring(1))
                }
                3 -> {
                    binding.sheet.userOneRow.visibility = View.VISIBLE
                    binding.sheet.userTwoRow.visibility = View.VISIBLE
                    binding.sheet.userThreeRow.visibility = View.VISIBLE
                    binding.sheet.userOneText.text = StringBuilder().append(userSet!!.toTypedArray()[0].substring(0, 1)).append("-").append(userSet!!.toTypedArray()[0].substring(1))
                    binding.sheet.userTwoText.text = StringBuilder().append(userSet!!.toTypedArray()[1].substring(0, 1)).append("-").append(userSet!!.toTypedArray()[1].substring(1))
                    binding.sheet.userThreeText.text = StringBuilder().append(userSet!!.toTypedArray()[2].substring(0, 1)).append("-").append(userSet!!.toTypedArray()[2].substring(1))
                }
                else -> { }
            }
        }
    }

    private fun showSheetCollapsed() {
        binding.sheet.addUserButton.visibility = View.GONE
        binding.sheetOverlay.visibility = View.GONE
        binding.sheet.sheetToggle.visibility = View.VISIBLE
    }

    /**
     * The toggle becomes INVISIBLE rather than GONE, so it keeps its place in the layout while the
     * sheet is open.
     */
    private fun showSheetExpanded() {
        binding.sheet.addUserButton.visibility = View.VISIBLE
        binding.sheetOverlay.visibility = View.VISIBLE
        binding.sheet.sheetToggle.visibility = View.INVISIBLE
    }

    /**
     * Shows a non-cancelable confirmation for removing the given hyphenated name, so only its two
     * buttons close it. If showing the dialog or reading its window throws, the method returns
     * before any button is wired.
     */
    private fun showUserDialog(user: String) {
        val dlb = DialogUserBinding.inflate(layoutInflater)
        dlb.removeUserMessage.visibility = View.VISIBLE
        val builder = AlertDialog.Builder(this).setView(dlb.root).setCancelable(false)
        val lp = WindowManager.LayoutParams()
        var screenWidth: Int
        try {
            dialog = builder.show()
            dialog?.window!!.setBackgroundDrawableResource(R.drawable.background_radius_dialog)
            lp.copyFrom(dialog?.window!!.attributes)
            val displayMetrics = resources.displayMetrics
            screenWidth = displayMetrics.widthPixels
        } catch (ignored: Exception) {
            return
        }
        // The dialog is sized to 90% of the screen width, e.g. 1080 px gives (1080 * .9).toInt() =
        // 972 px; the height stays as copied from the window attributes.
        val dialogWindowWidth = (screenWidth * .9).toInt()
        try {
            lp.width = dialogWindowWidth
            dialog?.window!!.setLayout(lp.width, lp.height)
        } catch (ignored: Exception) {
            return
        }

        dlb.confirmButton.setOnClickListener {
            // Click listeners already run on the main thread, so runOnUiThread executes removeUser
            // right away.
            this@MainActivity.runOnUiThread {
                removeUser(this@MainActivity, user)
            }

        }

        // close the dialog on Cancel Button
        dlb.cancelButton.setOnClickListener {
            dialog?.dismiss()
        }
    }

    /**
     * Strips hyphens to recover the stored form ("A-1234" becomes "A1234"), saves the reduced set,
     * redraws the rows and closes the dialog.
     */
    private fun removeUser(activity: MainActivity, user: String) {
        activity.userSet!!.remove(user.replace("-", ""))
        AppUtils.putStringSetPref(activity, "users", activity.userSet)
        activity.updateUserLabels()
        activity.dialog?.dismiss()
    }

    /**
     * Blanks the token, active user and PIN hash, so on the next start onCreate's empty check
     * sends the user here again. Also resets the PIN error count and pin_6_active, then finishes
     * after opening IntroActivity.
     */
    private fun clearSession() {
        AppUtils.putStringPref(this, "key_token", "")
        AppUtils.putStringPref(this, "user_active", "")
        AppUtils.putIntPref(this, "cont_pin_error", 0)
        AppUtils.putBooleanPref(this, "pin_6_active", false)
        AppUtils.putStringPref(this, "pin_hash", "")

        startActivity(Intent(this, IntroActivity::class.java))
        finish()
    }

    /**
     * A type equal to accessRequestCode marks a switch to the given user (hyphens removed);
     * add_user is always set. Both cases use accessRequestCode, so onActivityResult handles
     * additions and switches alike.
     */
    private fun startAccessActivity(type: Int, user: String) {
        val intent = Intent(this, AccessActivity::class.java)
        if (type == accessRequestCode){
            intent.putExtra("change_user", 1)
            intent.putExtra("u", user.replace("-", ""))
        }
        intent.putExtra("add_user", 1)
        startActivityForResult(intent, accessRequestCode)
    }

    override fun finish() {
        super.finish()
        // Writing "0" makes onResume skip its timeout check; finish is reached from
        // startPinActivity, clearSession and onBackPressed.
        AppUtils.putStringPref(this@MainActivity, "onPause", "0")

        if (dialog != null){
            // A showing dialog is dismissed so it does not outlive the finishing activity's
            // window.
            if (dialog!!.isShowing){
                dialog!!.dismiss()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results other than RESULT_OK, or from other request codes, leave the page and sheet
        // untouched.
        if (requestCode == accessRequestCode && resultCode == RESULT_OK) {

            if (dialog != null) {
                if (dialog!!.isShowing) {
                    dialog!!.dismiss()
                }
            }

            // key_token is read from preferences again, so the page reload below uses the value
            // stored at the time the result arrives.
            val token= AppUtils.getStringPref(this , "key_token")

            // Clearing before putting leaves the shared map holding only the current token, which
            // the WebViewClient also uses when it re-sends /login.
            authHeaders!!.clear()
            authHeaders!!["X-AUTH-TOKEN"] = token
            binding.webView.loadUrl(loginUrl!!, authHeaders!!)

            updateUserLabels()
            // Collapsing triggers the sheet callback, which restores the collapsed visibility.
            bottomSheet!!.setState(BottomSheetBehavior.STATE_COLLAPSED)
        }

    }
    /**
     * The three remove buttons pass the displayed hyphenated name; removeUser converts it back to
     * the stored form.
     */
    private fun onUserThreeCardClick(activity: MainActivity, view: View) {
        //showDialog
        this.showUserDialog(binding.sheet.userThreeText.text.toString())
    }

    private fun onUserTwoCardClick(activity: MainActivity, view: View) {
        //showDialog
        this.showUserDialog(binding.sheet.userTwoText.text.toString())
    }

    private fun onUserOneCardClick(activity: MainActivity, view: View) {
        //showDialog
        this.showUserDialog(binding.sheet.userOneText.text.toString())
    }

    /**
     * loadError is cleared before reloading so onPageFinished shows the page again unless the
     * reload itself fails.
     */
    private fun onRefresh(activity: MainActivity) {
        activity.loadError = false
        activity.binding.webView.reload()
    }

    override fun onBackPressed() {
        // Reached only when onKeyDown did not consume the back key, meaning the WebView has no
        // history left; finish also resets the pause marker.
        super.onBackPressed()
        finish()
    }

    /**
     * Without storage permission it only requests it and drops this download. Otherwise it queues
     * the file with DownloadManager into the public Downloads folder, with a completion
     * notification.
     */
    private fun onDownloadRequested(
        activity: MainActivity,
        token: String?,
        url: String?,
        userAgent: String?,
        contentDisposition: String,
        mimetype: String?,
        contentLength: Long
    ) {
        if (!hasPermissions(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                activity.storagePermissionRequestCode
            )
        } else {
            val request = DownloadManager.Request(Uri.parse(url))
            val cookies = CookieManager.getInstance()
            // Cookie and X-AUTH-TOKEN headers are added only when the file's host equals the
            // url_service host, so downloads from other hosts get only User-Agent.
            if (Uri.parse(url).host == Uri.parse(getString(R.string.url_service)).host) {
                request.addRequestHeader("Cookie", cookies.getCookie(getString(R.string.url_service)))
                request.addRequestHeader("X-AUTH-TOKEN", token)
            }
            request.addRequestHeader("User-Agent", userAgent)
            request.setMimeType(mimetype)

            //if there is download permission arrange, the download runs
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                downloadFileName(url, contentDisposition, mimetype)
            )
            request.allowScanningByMediaScanner()
            val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(request)
        }
    }

    /**
     * Takes the text after the first "=", trims spaces and quotes, keeps what follows the last
     * slash or backslash and drops leading dots. For 'attachment; filename="../docs/report.pdf"'
     * this yields "report.pdf". With no "=" the name is empty and URLUtil.guessFileName is used
     * instead.
     */
    private fun downloadFileName(url: String?, contentDisposition: String, mimetype: String?): String {
        val name = contentDisposition.substringAfter("=", "").trim().trim('"')
            .substringAfterLast('/')
            .substringAfterLast('\\')
            .trimStart('.')
        return if (name.isNotBlank()) name else URLUtil.guessFileName(url, null, mimetype)
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = MainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Set before the first load because the WebViewClient dereferences it with !! in
        // onPageFinished.
        loadError = false
        // The refresh spinner runs until the first onPageFinished turns it off.
        binding.swipeRefresh.isRefreshing = true
        loginUrl = getString(R.string.url_service) + "/login"
        binding.errorText.visibility = View.GONE

        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.domStorageEnabled = true
        val token= AppUtils.getStringPref(this , "key_token")
        val pinHash = AppUtils.getStringPref(this, "pin_hash")
        val userActive = AppUtils.getStringPref(this, "user_active")
        val loginPin = intent.getIntExtra("pin", 0)

        // Any empty value among token, PIN hash or active user ends the session; clearSession
        // finishes the activity, so nothing below runs.
        if (token == "" || pinHash == "" || userActive == "" ) {
            clearSession()
        } else {
            // Only an intent carrying pin = 1 builds the screen; any other launch goes to the PIN
            // screen first.
            if (loginPin == 1) {
                authHeaders = HashMap()
                authHeaders!!["X-AUTH-TOKEN"] = token
                val activity=this
                binding.swipeRefresh.setColorSchemeColors(
                    ContextCompat.getColor(
                        this,
                        R.color.colorPrimary
                    ),
                    ContextCompat.getColor(
                        this,
                        R.color.colorPrimary
                    ),
                    ContextCompat.getColor(
                        this,
                        R.color.colorPrimary
                    )
                )
                binding.webView.webViewClient = object : WebViewClient() {
                    // onPageFinished also fires after a failed load, so this is where the error
                    // text and the WebView swap visibility according to loadError.
                    override fun onPageFinished(view: WebView, url: String) {
                        binding.swipeRefresh.isRefreshing = false
                        if (!loadError!!){
                            binding.errorText.visibility = View.GONE
                            binding.webView.visibility = View.VISIBLE
                        }else{
                            binding.errorText.visibility = View.VISIBLE
                            binding.webView.visibility = View.GONE
                        }
                    }

                    // Records the failure for onPageFinished and maps four WebViewClient error
                    // codes to messages; every other code shows the generic unknown error.
                    override fun onReceivedError(webView: WebView, errorCode: Int, description: String, failingUrl: String) {

                        loadError = true

                        binding.errorText.text = when (errorCode) {
                            ERROR_FAILED_SSL_HANDSHAKE -> getString(R.string.ERROR_FAILED_SSL_HANDSHAKE)
                            ERROR_TIMEOUT -> getString(R.string.ERROR_TIMEOUT)
                            ERROR_CONNECT -> getString(R.string.ERROR_CONNECT)
                            ERROR_HOST_LOOKUP -> getString(R.string.ERROR_HOST_LOOKUP)
                            else -> getString(R.string.ERROR_UNKNOWN)
                        }

                        super.onReceivedError(webView, errorCode, description, failingUrl)
                    }

                    override fun onReceivedHttpError(
                        view: WebView,
                        request: WebResourceRequest,
                        errorResponse: WebResourceResponse,
                    ) {
                        // On API 21 and later only a 401 response ends the session; below that,
                        // any HTTP error does.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            if (errorResponse.statusCode == 401) {
                                clearSession()
                            }
                        } else {
                            clearSession()
                        }
                        super.onReceivedHttpError(view, request, errorResponse)
                    }

                    // Returning true cancels the WebView's own navigation. A /login link is
                    // reloaded as loginUrl with the auth headers so the token travels with it, and
                    // a /logout link ends the session.
                    override fun shouldOverrideUrlLoading(
                        view: WebView,
                        request: WebResourceRequest,
                    ): Boolean {
                        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            if (request.url.toString().contains("/login")
                                && authHeaders!!.isNotEmpty()
                            ) {
                                view.loadUrl(loginUrl!!, authHeaders!!)
                                return true
                            }
                            if (request.url.toString().contains("/logout")) {
                                clearSession()
                                return true
                            }
                            if (loginUrl!!.contains("/logout_app")) {
                                clearSession()
                                return true
                            }
                            super.shouldOverrideUrlLoading(view, request)
                        } else super.shouldOverrideUrlLoading(view, request)
                    }

                    // String-based overload with the same rules; logout is tested first, so a URL
                    // containing both "/logout" and "/login" ends the session.
                    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {

                        if (url.contains("/logout") || url.contains("/logout_app")) {
                            clearSession()
                            return true
                        }

                        if (url.contains("/login") && authHeaders!!.isNotEmpty()) {
                            view.loadUrl(loginUrl!!, authHeaders!!)
                            return true
                        }
                        return super.shouldOverrideUrlLoading(view, url)
                    }
                }

                // Every download the page starts is routed to onDownloadRequested together with
                // the token read at the start of onCreate.
                binding.webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
                    onDownloadRequested(
                        activity, token, url, userAgent,
                        contentDisposition, mimetype, contentLength
                    )
                }

                // Exposes AndroidJsInterface to the page's JavaScript under the name "Android";
                // file access is turned off before the first load.
                binding.webView.addJavascriptInterface(AndroidJsInterface(this), "Android")
                binding.webView.settings.allowFileAccess = false
                // First page load; the headers are sent with this request only, and later /login
                // navigations get them again through shouldOverrideUrlLoading.
                binding.webView.loadUrl(loginUrl!!, authHeaders!!)

                binding.swipeRefresh.setOnRefreshListener {
                    onRefresh(activity)
                }

                //Sheet
                binding.sheet.sheetHeader.setOnClickListener { view ->
                    onNoopClick(
                        view
                    )
                }
                // Must be assigned before the click handlers and state callback below, which all
                // dereference it with !!.
                bottomSheet= BottomSheetBehavior.from(
                    binding.sheet.sheetContainer
                )
                // The overlay starts hidden to match the collapsed sheet.
                binding.sheetOverlay.visibility= View.GONE

                binding.sheetOverlay.setOnClickListener { view ->
                    onSheetCollapseClick(
                        activity,
                        view
                    )
                }

                binding.sheet.addUserButton.setOnClickListener { view ->
                    onAddUserClick(
                        activity,
                        view
                    )
                }


                binding.sheet.sheetToggle.setOnClickListener { view ->
                    onToggleSheetClick(
                        activity,
                        view
                    )
                }

                // Keeps the views in step when the user drags the sheet. A hidden state is forced
                // back to collapsed, so the sheet cannot be swiped away.
                bottomSheet!!.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                    override fun onSlide(bottomSheet: View, slideOffset: Float) {}
                    @SuppressLint("SwitchIntDef")
                    override fun onStateChanged(bottomSheet: View, newState: Int) {
                        when (newState) {
                            BottomSheetBehavior.STATE_COLLAPSED -> showSheetCollapsed()
                            BottomSheetBehavior.STATE_EXPANDED -> showSheetExpanded()
                            BottomSheetBehavior.STATE_HIDDEN -> this@MainActivity.bottomSheet!!.setState(
                                BottomSheetBehavior.STATE_COLLAPSED
                            )
                            else -> {
                            }
                        }
                    }
                })

                findViewById<View>(R.id.img_lock).setOnClickListener { view ->
                    onLockClick(activity, view)
                }

                // Runs before the row listeners are attached so only rows for saved users are
                // visible and clickable.
                updateUserLabels()

                // Tapping a row switches to that user through AccessActivity; the remove buttons
                // below open the confirmation dialog instead.
                binding.sheet.userOneRow.setOnClickListener { view ->
                    onFirstUserClick(activity, view)
                }

                binding.sheet.userTwoRow.setOnClickListener { view ->
                    onSecondUserClick(activity, view)
                }

                binding.sheet.userThreeRow.setOnClickListener { view ->
                    onThirdUserClick(activity, view)
                }

                binding.sheet.removeUserOneButton.setOnClickListener { view ->
                    onUserOneCardClick(activity, view)
                }

                binding.sheet.removeUserTwoButton.setOnClickListener { view ->
                    onUserTwoCardClick(activity, view)
                }

                binding.sheet.removeUserThreeButton.setOnClickListener { view ->
                    onUserThreeCardClick(activity, view)
                }

            } else {
                startPinActivity()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Same cleanup as finish: clearing the pause marker and dismissing a showing dialog.
        AppUtils.putStringPref(this@MainActivity, "onPause", "0")

        if (dialog != null){
            if (dialog!!.isShowing){
                dialog!!.dismiss()
            }
        }
    }

    //Controla si el boton de back es presionado
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        //Implementado para que cuando se presiona el botón de atrás,se regrese a la página anterior, sin cerrar el app.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && binding.webView.canGoBack()) {
            // Consuming the key while history remains keeps onBackPressed, and its finish, from
            // running.
            binding.webView.goBack()
            return true
        }

        // Without WebView history the default handling runs, which ends in onBackPressed.
        return super.onKeyDown(keyCode, event)
    }

    override fun onPause() {
        super.onPause()
        //Controla si la app es puesta en background
        AppUtils.putStringPref(this@MainActivity, "onPause", AppUtils.getUnixTime())

        if (dialog != null){
            if (dialog!!.isShowing){
                dialog!!.dismiss()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Skips the check when the value is null, empty or "0" (set by finish and onDestroy).
        // Paused at 1000 and resumed at 1121 gives 121 > 120 and opens PinActivity; resumed at
        // 1120 gives 120, which is not greater, so nothing happens.
        val segundosPausa = AppUtils.getStringPref(this@MainActivity, "onPause")

        //2 min = 120 seg
        if (segundosPausa != null && segundosPausa !="" && segundosPausa.isNotEmpty() && segundosPausa != "0" && AppUtils.getUnixTime().toInt() - segundosPausa.toInt() > 120){
            startPinActivity()
        }
    }

    //Redirige a la vista de PIN
    fun startPinActivity(){
        // Finishing removes this screen from the back stack, so back from the PIN screen cannot
        // return here, and finish resets the pause marker.
        startActivity(Intent(this, PinActivity::class.java))
        finish()
    }

    companion object PermissionChecker {
        /**
         * Returns true below API 23 or when context is null, and also for an empty permission
         * list; otherwise it returns false at the first permission not granted.
         */
        fun hasPermissions(context: Context?, vararg permissions: String): Boolean {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null) {
                for (permission in permissions) {
                    if (ContextCompat.checkSelfPermission(context, permission)
                        != PackageManager.PERMISSION_GRANTED
                    ) {
                        return false
                    }
                }
            }
            return true
        }
    }
}
