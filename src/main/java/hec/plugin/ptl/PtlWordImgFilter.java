/*
 * Redirects requests for "/<digits>.files" resources inside the application's URL space. Any URI
 * that contains such a segment but lacks the "ptl_word/<digits>/<digits>.files" form is forwarded
 * to "/ptl_word/<id>" followed by the rest of the URI from that segment. All other requests
 * continue down the filter chain unchanged.
 */
package hec.plugin.ptl;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class PtlWordImgFilter implements Filter {
    /**
     * The three patterns are recompiled on every request. Each find() takes the first match in the
     * URI.
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        //图片文件
        String img_str = "/\\d+\\.files";
        //目标跳转路径
        String word_img_str = "ptl_word/\\d+/\\d+\\.files";
        //页面图片路径
        String img_name_str = "(/\\d+\\.files.*)";
        //word的id
        String word_id = "";
        //强转request成http接口
        HttpServletRequest req = (HttpServletRequest) request;
        //获取完整URI路径
        String urlPath = req.getRequestURI();
        //图片正则匹配
        Pattern regex = Pattern.compile(img_str);
        //获取URL匹配结果
        Matcher matcher = regex.matcher(urlPath);
        //获取图片匹配结果，boolean值
        boolean img_flag = matcher.find();

        //如果图片匹配为真时，即资源中有图片，则截取图片ID
        if (img_flag) {
            //截取图片ID，=word上的页面对应的zip包ID
            word_id = matcher.group().replace("/", "").replace(".files", "");
        }

        //获取是否匹配word目标路径
        regex = Pattern.compile(word_img_str);
        matcher = regex.matcher(urlPath);
        // A URI that already has the target form is left alone, so a rewritten URI would not be
        // rewritten again.
        boolean word_img_flag = matcher.find();

        //如果资源路径中有图片，但不满足带表word匹配路径规则
        if (img_flag && !word_img_flag) {
            //拿页面图片
            regex = Pattern.compile(img_name_str);
            // Worked example: "/app/page/123.files/image001.png" gives word_id "123" and img_name
            // "/123.files/image001.png". That is forwarded to
            // "/ptl_word/123/123.files/image001.png", relative to the context root.
            matcher = regex.matcher(urlPath);
            //获取匹配状态
            matcher.find();
            //获取页面图片路径
            String img_name = matcher.group();
            //更改原来的目标路径为目标跳转路径
            String jumpUri = new StringBuilder("/ptl_word/").append(word_id).append(img_name).toString();
            //动态分发资源
            req.getRequestDispatcher(jumpUri).forward(request, response);
        } else
            //放行执行别的请求
            chain.doFilter(request, response);
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void destroy() {
    }
}
