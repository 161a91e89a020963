/*
 * Syncs the guard's app white list and task-completion reports with the server, and resets the VIP
 * state. Both allowAppList and finishTask launch a GlobalScope coroutine. Its flow runs the
 * request on Dispatchers.IO, checks the response code and emits the payload, and failures only
 * reach the log. A successful white-list fetch keeps the installed apps the server names and saves
 * them in GuardDataHolder. LockManager then reloads them, and if a finishId is given the call
 * chains into finishTask with the same t.
 */
package com.ralneza.libguard.util

import android.annotation.SuppressLint
import android.text.TextUtils
import com.ralneza.libcommon.helper.responseCodeExceptionHandler
import com.ralneza.libcommon.util.ParamsHelper
import com.ralneza.libguard.data.AppInfo
import com.ralneza.libguard.data.FinishTaskData
import com.ralneza.libguard.data.ServerAppData
import com.orhanobut.logger.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class GuardEventManager {

    /**
     * 重置VIP并解锁
     */
    fun sendResetVipAndUnlockMsg() {
        resetVipAndUnlock()
    }

    /**
     * 拉取白名单应用, 更新本地白名单后刷新锁定白名单;
     * finishId 不为空时上报任务完成
     */
    fun allowAppList(
        finishId: String,
        t: Int
    ) {
        // Returns at once, and the coroutine is not tied to any caller lifecycle. The outcome
        // shows only through GuardDataHolder, LockManager and the log.
        GlobalScope.launch {
            flow<ServerAppData> {
                allowAppListFlow(this, uuid)
            }.flowOn(Dispatchers.IO).map { value ->
                updateWhiteLists(value)
            }.catch { e ->
                logAllowAppListError(e)
            }.collect { data ->
                onAllowAppListSuccess(data, finishId, t)
            }
        }
    }

    private suspend fun allowAppListFlow(collector: FlowCollector<ServerAppData>, uuid: String) {
        val params = ParamsHelper.addJsonParams(mutableMapOf("uuid" to uuid))
        val response = mApi.allowAppList(params)
        // If the request or this check throws, the emit is skipped and the exception ends in
        // logAllowAppListError.
        responseCodeExceptionHandler(response.code, response.msg)
        collector.emit(response.data)
    }

    private fun logAllowAppListError(e: Throwable) {
        Logger.t("GuardEventManager").e("allowAppList e:$e")
    }

    /**
     * This also runs when updateWhiteLists returned null, so LockManager then reloads the
     * previously stored list and the task is still reported. The catch stage sits above collect,
     * so it does not catch exceptions thrown here.
     */
    private fun onAllowAppListSuccess(data: ServerAppData?, finishId: String, t: Int) {
        Logger.t("GuardEventManager").d("allowAppList suc:$data")

        LockManager.instance.refreshWhiteList(GuardDataHolder.instance.lockWhiteList)

        if (!TextUtils.isEmpty(finishId)) {
            finishTask(finishId, t)
        }

    }

    /**
     * 按后台返回的包名筛选已安装应用, 保存为白名单; 后台未返回应用列表时返回 null
     */
    private fun updateWhiteLists(value: ServerAppData): ServerAppData? {
        // A null applications list returns before GuardDataHolder is touched, leaving the stored
        // lists unchanged.
        val appWhiteList = value.applications ?: return null

        val allAppInfo = AppInfoHelper.getAllAppInfo()
        val whiteListAppInfo: MutableList<AppInfo> = ArrayList()

        val lockWhiteListPkg: MutableSet<String> = LinkedHashSet()

        // Example: the server names a, b, a, and a and c are installed. The result is list [a] and
        // set {a}. b is dropped as not installed, and the repeated a is skipped by the contains
        // check.
        for (whiteApp in appWhiteList) {

            for (appInfo in allAppInfo) {
                if (appInfo.pkgName == whiteApp.pkgName) {
                    if (!whiteListAppInfo.contains(appInfo)) {
                        whiteListAppInfo.add(appInfo)
                        lockWhiteListPkg.add(appInfo.pkgName)
                    }

                }
            }

        }

        // Both stores are written together from the same matches, so the list and the package set
        // name the same packages.
        GuardDataHolder.instance.updateLockWhiteList(whiteListAppInfo)
        GuardDataHolder.instance.updateLockWhitePackageList(lockWhiteListPkg)
        return value

    }

    private fun resetVipAndUnlock() {
        SpHelper.setVip(0)
        LockManager.instance.unlock(false)
    }


    /**
     * 更新最近一次事件轮询时间
     */
    fun updatePollingTime() {
        mLastEventPollingTime = System.currentTimeMillis()
    }

    /**
     * 向后台上报任务完成
     */
    @SuppressLint("HardwareIds")
    fun finishTask(id: String, t: Int) {

        // This is fire-and-forget like allowAppList, so success and failure are only logged and
        // nothing is returned.
        GlobalScope.launch {
            flow<FinishTaskData> {
                finishTaskFlow(this, uuid, id, t)
            }.flowOn(Dispatchers.IO).catch { e ->
                logFinishTaskError(id, e)
            }.collect { data ->
                logFinishTaskSuccess(id, data)
            }
        }
    }

    /**
     * 请求 finishTask 接口并发出返回数据
     */
    private suspend fun finishTaskFlow(
        collector: FlowCollector<FinishTaskData>,
        uuid: String,
        id: String,
        t: Int
    ) {
        val params = ParamsHelper.addJsonParams(
            mutableMapOf(
                "uuid" to uuid,
                "id" to id,
                "t" to t
            )
        )
        val data = mApi.finishTask(params)
        responseCodeExceptionHandler(data.code, data.msg)
        collector.emit(data.data)
    }

    private fun logFinishTaskError(id: String, e: Throwable) {
        Logger.t("GuardEventManager").e("finishTask id:$id e:$e")
    }

    private fun logFinishTaskSuccess(id: String, data: FinishTaskData?) {
        Logger.t("GuardEventManager").d("finishTask id:$id suc:$data")
    }
}
