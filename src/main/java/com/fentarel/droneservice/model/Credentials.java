package com.fentarel.droneservice.model;

/**
 * Username and password pair read from the remote controller (StringPairQueryCommand).
 */
public class Credentials {
    private String username;
    private String password;

    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
}
