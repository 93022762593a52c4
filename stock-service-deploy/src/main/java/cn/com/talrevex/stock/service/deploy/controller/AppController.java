/*
 * Answers requests of any HTTP method on the root path with a fixed welcome string, written
 * directly as the response body.
 */
package cn.com.talrevex.stock.service.deploy.controller;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping
public class AppController {

    @ResponseBody
    @RequestMapping("/")
    public String index() throws Exception {
        return "Welcome to talrevex stock service";
    }

}
