/*
 * Declares an installer: relative paths are added one or many at a time through two append routes,
 * start() and stop() control the run, and two boolean hooks receive results.
 */
package com.telvolia.iServices.PSClient.service;

import android.content.Intent;

import java.util.List;

public interface ISilentInstallationHandler {


    void appendInstall(final String relativePath);

    void appendInstall(final List<String> relativePathList);

    void appendPSAdminInstall(final String relativePath);

    void appendPSAdminInstall(final List<String> relativePathList);

    void start();

    void stop();

    boolean onActivityResult(final int requestCode, final int resultCode, final Intent data);

    boolean onPSAdminResult();

}
