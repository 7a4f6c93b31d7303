/*
 * Declares an empty subclass that inherits all its behavior from LoginActivity, adding nothing.
 */
package com.wellenor.vaultypro;

import com.zaldavio.lightspeed.LoginActivity;

public class Login extends LoginActivity {
}
