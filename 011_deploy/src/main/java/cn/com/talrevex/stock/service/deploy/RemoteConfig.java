package cn.com.talrevex.stock.service.deploy;

public class RemoteConfig {

}
