// Stand-in for the Helpshift SDK's CoreApi: HelpshiftUtils only checks that this class is loaded.
package com.helpshift;

public class CoreApi {
}
