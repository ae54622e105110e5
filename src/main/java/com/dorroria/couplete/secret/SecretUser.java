/*
 * Plain mutable user record; putUser reads pushId, nickname, gender and age from it.
 */
package com.dorroria.couplete.secret;

public class SecretUser {
    public String id;
    public String pushId;
    public String nickname;
    public String gender;
    public int age;
    public String device;
}
